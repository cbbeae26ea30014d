/*
 * Runs a turn-based battle view: "<r>" command strings arrive through encode, which passes each
 * one to handleCommand to build units, switch menus and queue timed CommandRecord animations in
 * actions. Each render call clears the screen and plays every queued record through playAction and
 * playActionFrame. It then draws units, floating Particle texts, HP bars, speech bubbles and the
 * five-slot action menu, and counts down the turn timer. Key input goes through transform and
 * touch input through transformAll; each one moves menuCursor, picks a target among units by a
 * targetType filter, or sends a command built from actionPrefix and the chosen unit's npcId. The
 * static units vector is shared by all static helpers, so a "<r>person" command must add a unit
 * before any command or record that refers to its id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Implements Renderer; menu and selection state lives on the instance, while units and the grid
 * metrics are static so the static parsing and drawing helpers can reach them.
 */
public final class PetBattleScreen implements Renderer
{

   /**
    * Handles one key press and returns -1000 on every path. Key 42 cycles speedMode, and number
    * keys 1, 3, 7 and 9 send battle commands in any mode. Other keys drive the action menu while
    * menuCursor is 0 to 4, or the target picker while targetType is set; both need auto fight
    * (GameCanvas.dirty) to be off.
    */
   public final int transform(int keyCode) {
      if(keyCode == -1000) {
         return -1000;
      } else if(keyCode == 42) {
         // Cycles 0, 1, 2 and back to 0; for example 2 becomes (2 + 1) % 3 = 0.
         speedMode = (byte)((speedMode + 1) % 3);
         return -1000;
      } else {
         // Number keys 48 to 57 map to digits 0 to 9; any other code gives a value outside that
         // range and falls through to the menu and target branches.
         int digit = keyCode - 48;
         int action = GameCanvas.mapKeyCode(keyCode);
         boolean autoFight = GameCanvas.dirty;
         if(digit == 1 || digit == 3) {
            // Digits 1 and 3 send the same control-prefixed command with the digit appended, and 7
            // sends it without the extra letter; none of them changes local state.
            GameCanvas.sendCommand("\u001cf" + String.valueOf(digit));
         } else if(digit == 7) {
            GameCanvas.sendCommand("\u001c" + String.valueOf(digit));
         } else if(digit == 9) {
            // Digit 9 asks the server to toggle auto fight, flips the local flag at once and
            // reports the new state in a message.
            GameCanvas.sendCommand("f9");
            GameCanvas.dirty = !GameCanvas.dirty;
            GameCanvas.gameView.sendText("<msg>\u6b63\u5728" + (GameCanvas.dirty?"\u6253\u5f00":"\u5173\u95ed") + "\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85");
            // Leaving auto fight hides the menu and the HP bars; a later "<r>fight" or "<r>fmenu"
            // command opens them again.
            if(!GameCanvas.dirty) {
               this.menuCursor = -1;
               showHpBars = false;
            }
         } else if(this.menuCursor >= 0 && !autoFight) {
            // Action 2 moves left. With locked set, slot 1 is skipped, so from slot 2 the cursor
            // goes 2 to 1 to 0, and moving left from 0 wraps to 4.
            if(action == 2) {
               if(this.locked && this.menuCursor == 2) {
                  --this.menuCursor;
               }

               --this.menuCursor;
               if(this.menuCursor < 0) {
                  this.menuCursor = (byte)4;
               }
            } else if(action == 5) {
               // Action 5 moves right with the same skip: from 0 with locked set the cursor goes
               // to 1 and then to 2, and 4 wraps to 0.
               if(this.locked && this.menuCursor == 0) {
                  ++this.menuCursor;
               }

               ++this.menuCursor;
               if(this.menuCursor > 4) {
                  this.menuCursor = (byte)0;
               }
            } else if(action == 8 || keyCode == -6) {
               // The player's own action is chosen when neither userControlled nor inSubMenu is
               // set; otherwise the pet branch runs, but only when ownPet is positive.
               if(!this.userControlled && !this.inSubMenu) {
                  // Slot 0 starts target selection for filter 2 (living units on side 1) with the
                  // prefix "attack ". selectTarget starts its forward scan at index 1 and wraps
                  // back to 0, so selectedIndex lands on the first match after index 0, or on 0
                  // itself.
                  if(this.menuCursor == 0) {
                     targetType = 2;
                     showHpBars = true;
                     this.selectedIndex = (byte)0;
                     this.actionPrefix = "attack ";
                     this.selectTarget(targetType, true);
                     this.menuCursor = -1;
                  } else if(this.menuCursor == 2) {
                     // A null itemName means there are no usable items and only a message is
                     // shown; otherwise the item menu is opened by name.
                     if(this.itemName == null) {
                        GameCanvas.gameView.sendText("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                     } else {
                        GameCanvas.gameView.openMenu(this.itemName, true);
                     }

                     this.menuCursor = -1;
                  } else if(this.menuCursor == 1) {
                     if(this.skillName == null) {
                        GameCanvas.gameView.sendText("<pmg(g:z)>\u4f60\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u6218\u6597\u6280\u80fd\u3002");
                     } else if(GameCanvas.sessionCache.get(this.skillName, GameCanvas.frameCounter) != null) {
                        GameCanvas.gameView.openMenu((String)GameCanvas.sessionCache.get(this.skillName, GameCanvas.frameCounter), true);
                     } else {
                        GameCanvas.gameView.openMenu(this.skillName, true);
                     }

                     this.menuCursor = -1;
                  } else if(this.menuCursor == 4) {
                     // Escape and recovery need no target, so the command goes out directly and
                     // afterAction decides whether the pet menu follows.
                     GameCanvas.sendCommand("escape");
                     this.afterAction();
                  } else if(this.menuCursor == 3) {
                     GameCanvas.sendCommand("recovery");
                     this.afterAction();
                  }
               } else if(this.ownPet > 0) {
                  if(this.menuCursor == 0) {
                     targetType = 2;
                     showHpBars = true;
                     this.selectedIndex = (byte)0;
                     this.actionPrefix = "peta ";
                     this.selectTarget(targetType, true);
                  } else if(this.menuCursor == 2) {
                     if(this.itemName == null) {
                        GameCanvas.gameView.sendText("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                     } else if(GameCanvas.sessionCache.get(this.itemName, GameCanvas.frameCounter) != null) {
                        GameCanvas.gameView.openMenu((String)GameCanvas.sessionCache.get(this.itemName, GameCanvas.frameCounter), true);
                     } else {
                        GameCanvas.gameView.openMenu(this.itemName, true);
                     }

                     this.menuCursor = -1;
                  } else if(this.menuCursor == 1) {
                     if(this.petSkillName == null) {
                        GameCanvas.gameView.sendText("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
                     } else if(GameCanvas.sessionCache.get(this.petSkillName, GameCanvas.frameCounter) != null) {
                        GameCanvas.gameView.openMenu((String)GameCanvas.sessionCache.get(this.petSkillName, GameCanvas.frameCounter), true);
                     } else {
                        GameCanvas.gameView.openMenu(this.petSkillName, true);
                     }
                  } else if(this.menuCursor == 4) {
                     GameCanvas.sendCommand("pete");
                     this.afterAction();
                     this.menuCursor = -1;
                  } else if(this.menuCursor == 3) {
                     GameCanvas.sendCommand("petr");
                     this.afterAction();
                  }

                  // Every pet choice hides the menu, including slot 0, where target selection now
                  // takes over.
                  this.menuCursor = -1;
               }

               // Pushes an "<r>fmenu" state after any confirm in menu mode; handleCommand answers
               // that command by reopening the menu at slot 0.
               GameCanvas.pushState("<r>fmenu", 'a');
            }
         } else if(targetType >= 0 && !autoFight) {
            if(action == 8 || keyCode == -6) {
               // Sends the prefix followed by the selected unit's npcId; for example "attack " and
               // id 12 give "attack 12".
               ResourceLoader target = (ResourceLoader)units.elementAt(this.selectedIndex);
               GameCanvas.sendCommand(this.actionPrefix + target.npcId);
               this.clearSelection();
               showHpBars = false;
               // commandStack is emptied once a target is committed, and afterAction is skipped
               // while userControlled is set.
               GameCanvas.commandStack.removeAllElements();
               if(!this.userControlled) {
                  this.afterAction();
               }
            } else if(action == 1) {
               // Action 1 steps to the previous matching unit and action 6 to the next, both
               // wrapping around the units list.
               this.selectTarget(targetType, false);
            } else if(action == 6) {
               this.selectTarget(targetType, true);
            } else if(keyCode == -7) {
               showHpBars = false;
               this.clearSelection();
               GameCanvas.messages.addElement(GameCanvas.commandStack.peek());
               this.actionPrefix = "";
               this.menuCursor = (byte)0;
            }
         }

         return -1000;
      }
   }

   /**
    * Handles a pointer event and returns null on every path. Taps are turned into key codes that
    * transform understands, so -6 confirms and -7 cancels. A null point with a pending drag
    * position counts as a press-and-hold on a menu slot.
    */
   public final int[] transformAll(int[] point) {
      if(point != null) {
         if(GameCanvas.isInLeftButton(point)) {
            this.transform(-6);
            return null;
         }

         if(GameCanvas.isInRightButton(point)) {
            this.transform(-7);
            return null;
         }

         if(this.menuCursor != -1) {
            // The five touch slots are 34 pixels square, in a row starting at screenWidth / 2 - 83
            // at three quarters of the screen height; on a 240-wide screen slot 2 spans x 105 to
            // 138.
            int left = screenWidth / 2 - 86 + 3;
            int top = GameCanvas.screenHeight * 3 / 4;

            for(int slot = 0; slot < 5; ++slot) {
               if(GameCanvas.isInside(point, left + slot * 34, top, 34, 34)) {
                  // The first tap on a slot only moves the cursor; a second tap on the slot that
                  // is already selected confirms it.
                  if(this.menuCursor != slot) {
                     this.menuCursor = (byte)slot;
                  } else {
                     this.transform(-6);
                  }

                  return null;
               }
            }
         }

         if(targetType >= 0 && !GameCanvas.dirty) {
            Sprite sprite = null;

            for(int index = 0; index < units.size(); ++index) {
               // 10000 matches no filter, so a unit whose state fits none of the cases below
               // cannot be picked by touch.
               int filter = 10000;
               ResourceLoader unit;
               if((unit = (ResourceLoader)units.elementAt(index)).spriteId != -1) {
                  sprite = ResourceLoader.getSprite(unit.spriteId);
               }

               if(sprite == null) {
                  sprite = ResourceLoader.getSprite(54);
               }

               // The hit box is 40 pixels wide, centred on homeX + 8, and reaches up from homeY by
               // the sprite height, so it follows the home position rather than the animated one.
               if(GameCanvas.isInside(point, unit.homeX + 8 - 20, unit.homeY - sprite.height, 40, sprite.height)) {
                  // The checks run in order, so a living unit is classed as 1 or 2 before its id
                  // is compared with ownId. A touch therefore yields filter 6 only for a unit that
                  // is living on neither side 0 nor side 1.
                  if(unit.side == 0 && !unit.dead) {
                     filter = 1;
                  } else if(unit.side == 1 && !unit.dead) {
                     filter = 2;
                  } else if(unit.npcId == this.ownId) {
                     filter = 6;
                  } else if(unit.side == 0 && unit.dead) {
                     filter = 7;
                  }

                  // The touched unit counts only when its class equals the active targetType. The
                  // first tap moves the highlight there, and a tap on the highlighted unit
                  // confirms.
                  if(filter == targetType) {
                     if(this.selectedIndex != index) {
                        ((ResourceLoader)units.elementAt(this.selectedIndex)).endFight = false;
                        this.selectedIndex = (byte)index;
                        unit.endFight = true;
                     } else {
                        this.transform(-6);
                     }

                     return null;
                  }
               }
            }
         }

         // In auto mode, the area where render draws the auto banner acts as key 57 (digit 9),
         // which toggles auto fight.
         if(GameCanvas.dirty && GameCanvas.isInside(point, GameCanvas.screenWidth / 2 - 52, GameCanvas.fontHeight, 104, 13)) {
            this.transform(57);
            return null;
         }

         // Any other tap goes to the shared keypad touch handler.
         if(GameCanvas.handleKeypadTouch(this)) {
            return null;
         }
      } else if(GameCanvas.dragPos != null && this.menuCursor != -1) {
         int left = screenWidth / 2 - 86 + 3;
         int top = GameCanvas.screenHeight * 3 / 4;

         for(int slot = 0; slot < 5; ++slot) {
            if(GameCanvas.isInside(GameCanvas.dragPos, left + slot * 34, top, 34, 34) && GameCanvas.idleTicks > 7) {
               this.transform(-6);
               GameCanvas.dragPos = null;
               return null;
            }
         }
      }

      return null;
   }

   /**
    * CommandRecord animations waiting or running; render plays each one every frame and removes
    * those whose playAction result is nonzero.
    */
   public Vector actions;
   /**
    * Particle popups and bubbles, drawn each frame until drawStep reports that they are finished.
    */
   public Vector floatTexts;

   /** Target filter checked by matchesTarget; -1 while no target is being chosen. */
   public byte targetType;
   /**
    * When true, render draws a two-row bar above every unit; it is set when the menu or targeting
    * opens and cleared once an action is sent.
    */
   public boolean showHpBars;
   /**
    * Index into units of the highlighted target; it is stored as a byte, so it only holds indices
    * up to 127.
    */
   public byte selectedIndex;
   /**
    * Turn timer shown at the bottom; render lowers it by one every 10 frames, and -1 hides it.
    */
   public int countdown = 25;
   public Image background;
   /**
    * Selected slot 0 to 4 of the action menu, also used as the row index into menuLabels; -1 hides
    * the menu.
    */
   public byte menuCursor = -1;
   /**
    * Command text placed before a unit's npcId when a target is confirmed, trailing space
    * included.
    */
   public String actionPrefix;
   public int screenWidth;
   public int screenHeight;
   /**
    * Compared with npcId by target filters 0 and 6.
    */
   public int ownId;
   /**
    * Static so that findUnitById, getSlotPosition, parseUnit and drawUnits can reach it; the
    * constructor replaces it with an empty vector.
    */
   public static Vector units;
   /**
    * Frames left before the menu reopens after a round; render counts it down only while it is
    * positive and sets it to -1 when it reaches 0.
    */
   public byte delay;
   /**
    * Menu names opened for slot 1 (player and pet skills) and slot 2 (items); null means there is
    * nothing to choose, and a message is shown instead.
    */
   public String skillName;
   public String petSkillName;
   public String itemName;
   /**
    * Digit from "<r>ownpet"; a positive value enables the pet branch of the menu.
    */
   public int ownPet;
   /**
    * Set when the "<r>user" flag character is '0'; it routes confirms to the pet branch and makes
    * afterAction always reopen the menu.
    */
   public boolean userControlled;
   /**
    * Marks the second menu pass, in which the pet's action is chosen; it also makes render show
    * the last label of each menuLabels row.
    */
   public boolean inSubMenu;
   /**
    * Set by "<r>endfight"; once it is set, a round end no longer schedules the menu to reopen.
    */
   public boolean endFight;
   public Image autoImage;
   public Image menuImage;
   /**
    * Centring offsets and cell sizes of the 22 by 26 grid onto which getSlotPosition maps slot
    * coordinates; set in the constructor.
    */
   public static int offsetX;
   public static int offsetY;
   public static int cellWidth;
   public static int cellHeight;

   /**
    * Passes each String in commands to handleCommand. It returns 0 when the list is exhausted, or
    * a negative result as soon as one comes back. A consumed entry is removed and the index is not
    * advanced, because the next element shifts into its place; entries with result 0 and array
    * elements are kept. A -2 result leaves its entry in the list and returns at once; this happens
    * when the battle screen has just been replaced.
    */
   public final byte encode(Vector commands) {
      int index = 0;

      while(index < commands.size()) {
         Object command = commands.elementAt(index);
         byte result = 0;
         if(!command.getClass().isArray()) {
            result = this.handleCommand((String)command);
         }

         if(result != 0) {
            if(commands.size() > index && result != -2) {
               commands.removeElementAt(index);
            }

            if(result < 0) {
               return result;
            }

            continue;
         }

         ++index;
      }

      return (byte)0;
   }

   /**
    * Cycled 0 to 2 by the star key; reset to 0 by the static initializer and by both static
    * routines.
    */
   public static byte speedMode;
   /**
    * One row per menu slot; rows with two labels show the second while inSubMenu is set, because
    * render picks the last label of the row.
    */
   public String[][] menuLabels = new String[][] {new String[]{"\u666e\u901a\u653b\u51fb", "\u5ba0\u7269\u653b\u51fb"}, new String[]{"\u4f7f\u7528\u6280\u80fd", "\u5ba0\u7269\u6280\u80fd"}, new String[]{"\u4f7f\u7528\u7269\u54c1"}, new String[]{"\u9632\u5fa1"}, new String[]{"\u9003\u8dd1"}};
   /**
    * Round number drawn at the top; it starts at 1 and grows with each type '9' record.
    */
   public byte round = (byte)1;
   /**
    * Set by "<r>shut" with payload "1"; while it is set, cursor movement skips slot 1.
    */
   public boolean locked;
   public Image slashImage;
   public Image bloodImage;

   /**
    * Sets up a fresh battle: copies the screen size, derives the slot grid and stops any shake. It
    * also blanks queued messages that start with "<pmg", loads the images and removes every window
    * except the hero.
    */
   public PetBattleScreen() {
      screenWidth = GameCanvas.screenWidth;
      screenHeight = GameCanvas.screenHeight;
      this.slashImage = GameCanvas.loadImage("sa");
      // The grid divides the screen into 22 by 26 cells and centres the remainder; on 240 by 320
      // the cells are 10 by 12 and the offsets are (240 - 220) / 2 = 10 and (320 - 312) / 2 = 4.
      cellWidth = screenWidth / 22;
      cellHeight = screenHeight / 26;
      offsetX = screenWidth - cellWidth * 22 >> 1;
      offsetY = screenHeight - cellHeight * 26 >> 1;
      GameCanvas.shakeFrames = -1;
      GameCanvas.shakeDelay = -1;
      GameCanvas.shakeX = 0;
      GameCanvas.shakeY = 0;
      String message;
      for(int index = 0; index < GameCanvas.messages.size(); ++index) {
         // Matching messages are replaced by empty strings rather than removed, so positions in
         // the shared messages vector stay the same.
         if((message = (String)GameCanvas.messages.elementAt(index)).startsWith("<pmg")) {
            GameCanvas.messages.setElementAt("", index);
         }
      }

      units = new Vector();
      this.actions = new Vector();
      this.floatTexts = new Vector();
      this.targetType = -1;
      this.autoImage = GameCanvas.loadImage("auto");
      this.bloodImage = GameCanvas.loadImage("blood");
      this.menuImage = GameCanvas.loadImage("fmenu");

      for(int index = 0; index < GameCanvas.gameView.windows.size(); ++index) {
         if(!GameCanvas.gameView.windows.elementAt(index).equals(GameCanvas.gameView.hero)) {
            // index-- makes up for the removal, so the element that shifts into this position is
            // checked too.
            GameCanvas.gameView.windows.removeElementAt(index--);
         }
      }

      GameCanvas.gameView.busy = false;
      GameCanvas.paused = false;
   }

   /**
    * Draws the menu strip at (x, y) and highlights slot selected by cutting pieces out of
    * menuImage with clip rectangles. The strip is clipped to 160 by 32 and the highlight frame to
    * a 40-pixel square at x + selected * 32 - 3. A 25 by 13 label piece is exposed by shifting the
    * image left by selected * 25; for slot 2 the clip starts at x + 68 and the image is drawn at x
    * + 18, showing image columns 50 to 74. The clip is reset to the full screen at the end so
    * later drawing is not cut off.
    */
   private void drawCursor(Graphics g, int x, int y, int selected) {
      g.setClip(x, y, 160, 32);
      g.drawImage(GameCanvas.getCachedImage("tou7"), x, y, 20);
      if(this.menuImage == null) {
         this.menuImage = GameCanvas.loadImage("fmenu");
      }

      g.drawImage(this.menuImage, x - 40, y - 16, 20);
      g.setClip(0, 0, 240, 320);
      g.setClip(x + selected * 32 - 3, y - 3, 40, 40);
      g.drawImage(this.menuImage, x + selected * 32 - 3, y - 16, 0);
      g.setClip(x + selected * 32 + 4, y - 16, 25, 13);
      g.drawImage(this.menuImage, x + selected * 32 + 4 - selected * 25, y - 16, 0);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Applies one "<r>" command to the battle state. It returns 1 when the command is used up, -2
    * when the battle screen has been replaced, and 0 otherwise, which tells encode to keep the
    * entry. Branches are chosen by prefix in a fixed order, and each payload is read from fixed
    * character offsets after its prefix.
    */
   private byte handleCommand(String command) {
      if(command.startsWith("<r>act")) {
         showHpBars = false;
         GameCanvas.messageTimer = -1;
         this.menuCursor = (byte)-1;
         // An incoming action stops the turn timer and closes the menu; the parsed record is
         // stamped with the current frame before it is queued.
         this.countdown = -1;
         CommandRecord action;
         (action = new CommandRecord()).parse(command, GameCanvas.frameCounter);
         this.actions.addElement(action);
         if(targetType != -1) {
            this.clearSelection();
         }

         return (byte)1;
      } else if(command.equals("<r>fight")) {
         // A new turn restarts the 25-step timer and opens the menu at slot 0 unless auto fight is
         // on.
         this.countdown = 25;
         if(!GameCanvas.dirty) {
            this.menuCursor = (byte)0;
            showHpBars = true;
         }

         return (byte)1;
      } else if(command.startsWith("<r>fmenu")) {
         if(!GameCanvas.dirty) {
            this.menuCursor = (byte)0;
            showHpBars = true;
         }

         // Unlike "<r>fight", this also empties commandStack.
         GameCanvas.commandStack.removeAllElements();
         return (byte)1;
      } else if(command.startsWith("<r>cnt")) {
         GameCanvas.paused = false;
         GameCanvas.messageTimer = -1;
         GameCanvas.instance.overlay.isRunning = false;
         return (byte)1;
      } else {
         ResourceLoader unit;
         if(command.startsWith("<r>select")) {
            // The filter digits run from index 9 up to the first comma; "<r>select2,use" gives
            // filter 2 and, through the comma branch below, the prefix "use ".
            targetType = Byte.parseByte(command.substring(9, command.indexOf(",")));
            // Filter 8 needs no choice: the command goes straight to the unit at index 0, using
            // the text from index 11, which for a single-digit filter starts just after the comma.
            if(targetType == 8) {
               this.actionPrefix = command.substring(11) + " ";
               showHpBars = true;
               this.selectedIndex = (byte)0;
               unit = (ResourceLoader)units.elementAt(this.selectedIndex);
               GameCanvas.sendCommand(this.actionPrefix + unit.npcId);
               this.clearSelection();
               showHpBars = false;
               GameCanvas.commandStack.removeAllElements();
               this.afterAction();
            } else {
               int comma;
               if((comma = command.indexOf(",")) == -1) {
                  this.actionPrefix = command.substring(11) + " ";
               } else {
                  this.actionPrefix = command.substring(comma + 1) + " ";
               }

               showHpBars = true;
               this.selectedIndex = (byte)0;
               // When no unit fits the filter, targeting is abandoned, the menu returns to slot 0
               // and a notice is queued in messages.
               if(this.selectTarget(targetType, true) == null) {
                  this.menuCursor = (byte)0;
                  this.actionPrefix = null;
                  GameCanvas.messages.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
               }
            }

            return (byte)1;
         } else {
            if(command.startsWith("<r>step")) {
               if((unit = findUnitById(Integer.parseInt(command.substring(8)))) != null && !unit.dead) {
                  // Moves a living unit 16 pixels from home: right when facing is 1, left when it
                  // is 0.
                  unit.posX = unit.homeX + 16 * (unit.facing * 2 - 1);
               }

               return (byte)1;
            }

            if(command.startsWith("<r>lm")) {
               // The payload after index 6 is id, hp and maxHp, separated by commas.
               TextTokenizer.init(command, 6, ",");
               if((unit = findUnitById(Integer.parseInt(TextTokenizer.nextToken()))) != null) {
                  unit.hp = Integer.parseInt(TextTokenizer.nextToken());
                  unit.maxHp = Integer.parseInt(TextTokenizer.nextToken());
               }

               return (byte)1;
            }

            if(command.startsWith("<r>auto")) {
               // The flag is the character at index 8. '1' turns auto fight on and drops any menu
               // or targeting; any other character turns it off.
               if(command.charAt(8) == '1') {
                  GameCanvas.dirty = true;
                  GameCanvas.gameView.sendText("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
                  this.menuCursor = (byte)-1;
                  targetType = -1;
                  this.clearSelection();
               } else {
                  GameCanvas.dirty = false;
                  GameCanvas.gameView.sendText("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
               }

               return (byte)1;
            }

            if(command.startsWith("<r>walk") || command.startsWith("<r>follow")) {
               // Leaves the battle for a new map scene and starts overlay phase 2, 3 or 4:
               // abs(nextInt() % 3) is 0 to 2, and 2 is added. Returning -2 makes encode stop and
               // keep this entry.
               GameCanvas.currentScreen = new MapScene2();
               MapScene2.player = null;
               GameCanvas.instance.overlay.startPhaseFlagged(Math.abs(GameCanvas.random.nextInt() % 3) + 2, false);
               System.gc();
               return (byte)-2;
            }

            if(command.startsWith("<r>person")) {
               units.addElement(parseUnit(command));
               return (byte)1;
            }

            if(command.startsWith("<r>skill")) {
               // The payload starts at index 9, so a command shorter than 10 characters has none
               // and clears skillName.
               if(command.length() < 10) {
                  this.skillName = null;
               } else {
                  this.skillName = command.substring(9);
               }

               return (byte)1;
            }

            if(command.startsWith("<r>item")) {
               // Same rule as for skills, with the payload at index 8.
               if(command.length() < 9) {
                  this.itemName = null;
               } else {
                  this.itemName = command.substring(8);
               }

               return (byte)1;
            }

            if(command.startsWith("<r>ownpet")) {
               // Reads one digit character at index 9, so digits give ownPet values from 0 to 9.
               this.ownPet = command.charAt(9) - 48;
               return (byte)1;
            }

            if(command.startsWith("<r>user")) {
               // Only the character at index 7 is read; '0' means userControlled.
               this.userControlled = command.charAt(7) == '0';
            } else {
               if(command.startsWith("<r>peti")) {
                  if(command.length() >= 8) {
                     command.substring(7);
                  }

                  return (byte)1;
               }

               if(command.startsWith("<r>pets")) {
                  // Pet skill names start at index 7, directly after the prefix.
                  if(command.length() < 8) {
                     this.petSkillName = null;
                  } else {
                     this.petSkillName = command.substring(7);
                  }

                  return (byte)1;
               }

               if(command.startsWith("<r>endfight")) {
                  this.endFight = true;
                  return (byte)1;
               }

               if(command.startsWith("<r>quake")) {
                  TextTokenizer.init(command, 9, ",");
                  // The payload after index 9 is the shake delay followed by its frame count.
                  GameCanvas.shakeDelay = Integer.parseInt(TextTokenizer.nextToken());
                  GameCanvas.shakeFrames = Integer.parseInt(TextTokenizer.nextToken());
                  return (byte)1;
               }

               if(command.startsWith("<r>dXYZ")) {
                  // The payload is id, slot x, slot y and an optional home frame. getSlotPosition
                  // converts the slot pair to pixels. When the fourth token is not a number, the
                  // frame defaults to 6 on side 0 and 4 otherwise.
                  TextTokenizer.init(command, 8, ",");
                  unit = findUnitById(Integer.parseInt(TextTokenizer.nextToken()));
                  int slotX = Integer.parseInt(TextTokenizer.nextToken());
                  int slotY = Integer.parseInt(TextTokenizer.nextToken());
                  if(unit != null) {
                     unit.homeX = getSlotPosition(slotX, slotY)[0];
                     unit.homeY = getSlotPosition(slotX, slotY)[1];
                  }

                  try {
                     unit.homeFrame = Integer.parseInt(TextTokenizer.nextToken());
                  } catch(NumberFormatException e) {
                     unit.homeFrame = unit.side == 0 ? 6 : 4;
                  }

                  return (byte)1;
               }

               if(command.startsWith("<r>emotion")) {
                  TextTokenizer.init(command, 11, ",");
                  // findUnitById returns null only when there are no units; then 0 is returned and
                  // encode keeps the command in the list.
                  if((unit = findUnitById(Integer.parseInt(TextTokenizer.nextToken()))) == null) {
                     return (byte)0;
                  }

                  // The payload is id, display time in frames, emote text and a flag. The flag "n"
                  // anchors the bubble at the unit's current position, centred on posX + 8.
                  unit.emoteTimer = Integer.parseInt(TextTokenizer.nextToken());
                  unit.setEmote(TextTokenizer.nextToken());
                  if("n".equals(TextTokenizer.nextToken())) {
                     unit.bubbleX = unit.posX - unit.speechBubbles[0].lineWidth / 2 + 8;
                     unit.bubbleY = unit.posY - 16;
                  }

                  return (byte)1;
               }

               if(command.startsWith("<r>effect")) {
                  TextTokenizer.init(command, 10, ",");
                  (unit = findUnitById(Integer.parseInt(TextTokenizer.nextToken()))).effectType = 2;
                  unit.effectValue = Integer.parseInt(TextTokenizer.nextToken());
                  if(unit == null) {
                     return (byte)0;
                  }

                  return (byte)1;
               }

               if(command.startsWith("<r>shut")) {
                  String flag;
                  if((flag = command.substring(7)).equals("1")) {
                     this.locked = true;
                  } else {
                     this.locked = false;
                  }

                  return (byte)1;
               }
            }

            return (byte)0;
         }
      }
   }

   /**
    * Draws one frame. It counts down the menu delay, plays queued actions, and draws units,
    * particles, HP bars, the menu label and speech bubbles. It then draws either the auto-fight
    * banner or the timer, menu strip, prompts and round number.
    */
   public final void render(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // When delay reaches 0 the menu reopens with a fresh timer; -1 stops the countdown until a
      // type '9' record sets it again.
      if(this.delay > 0 && !GameCanvas.dirty) {
         --this.delay;
         if(this.delay == 0) {
            this.menuCursor = (byte)0;
            this.countdown = 25;
            showHpBars = true;
            this.delay = (byte)-1;
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(this.background, 0, 0, 20);
      // Only records present now are played this frame, and results is sized to match.
      int actionCount = this.actions.size();
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

      // Every unit is marked for normal drawing; playActionFrame clears the mark for any unit it
      // animates, so drawUnits does not draw that unit twice.
      for(int index = 0; index < units.size(); ++index) {
         ((ResourceLoader)units.elementAt(index)).needsRedraw = true;
      }

      byte[] results = new byte[actionCount];

      for(int index = 0; index < actionCount; ++index) {
         results[index] = this.playAction(g, (CommandRecord)this.actions.elementAt(index));
      }

      // Removing from the end keeps the lower indices aligned with results.
      for(int index = actionCount - 1; index >= 0; --index) {
         if(results[index] != 0) {
            this.actions.removeElementAt(index);
         }
      }

      drawUnits(g, units);

      // Finished particles are removed while iterating backwards, so the loop index stays valid.
      for(int index = this.floatTexts.size() - 1; index >= 0; --index) {
         Particle particle;
         if((particle = (Particle)this.floatTexts.elementAt(index)).drawStep(g, GameCanvas.frameCounter)) {
            this.floatTexts.removeElementAt(index);
         }
      }

      for(int index = 0; index < units.size(); ++index) {
         ResourceLoader unit;
         int barX = (unit = (ResourceLoader)units.elementAt(index)).posX - 8;
         int barY = unit.posY;
         // hpDelta collects popup damage while hitTimer runs (addHpPopup sets it to 15) and is
         // cleared once the timer has run out.
         if(unit.hitTimer > 0) {
            --unit.hitTimer;
         } else {
            unit.hpDelta = 0;
         }

         if(showHpBars) {
            if(this.bloodImage == null) {
               this.bloodImage = GameCanvas.loadImage("blood");
            }

            // Each bar is 20 pixels wide and its fill is (value + 4) / 5 pixels, so hp 37 gives 8
            // pixels and 100 fills the bar. With facing 1 the fill starts at the left edge;
            // otherwise it is right-aligned, starting 20 - 8 = 12 pixels in for that example.
            g.setClip(barX - 1, barY, 22, 7);
            g.drawImage(this.bloodImage, barX - 1, barY, 20);
            if(unit.facing == 1) {
               g.setClip(barX + 1, barY + 1, (unit.hp + 4) / 5, 2);
            } else {
               g.setClip(barX + (20 - (unit.hp + 4) / 5), barY + 1, (unit.hp + 4) / 5, 2);
            }

            // Drawing the image 22 pixels further left through the fill clip shows a different
            // strip of the same image for the filled part.
            g.drawImage(this.bloodImage, barX - 22, barY, 20);
            g.setColor(255);
            if(unit.facing == 1) {
               // The lower row at barY + 4 is sized from maxHp with the same rounding.
               g.setClip(barX + 1, barY + 4, (unit.maxHp + 4) / 5, 2);
            } else {
               g.setClip(barX + (20 - (unit.maxHp + 4) / 5), barY + 4, (unit.maxHp + 4) / 5, 2);
            }

            g.drawImage(this.bloodImage, barX - 22, barY, 20);
         }
      }

      if(this.menuCursor >= 0) {
         int labelIndex;
         if(this.inSubMenu) {
            // In the submenu the last label of the row is used; rows with one label show the same
            // text either way.
            labelIndex = this.menuLabels[this.menuCursor].length - 1;
         } else {
            labelIndex = 0;
         }

         g.setColor(0);
         // A black copy one pixel down and right of the white text gives it a shadow; anchor 17
         // centres the text horizontally at the top.
         g.drawString(this.menuLabels[this.menuCursor][labelIndex], screenWidth >> 1, screenHeight / 4, 17);
         g.setColor(16777215);
         g.drawString(this.menuLabels[this.menuCursor][labelIndex], (screenWidth >> 1) - 1, screenHeight / 4 - 1, 17);
      }

      for(int index = 0; index < units.size(); ++index) {
         ResourceLoader unit;
         int bubbleBottom = (unit = (ResourceLoader)units.elementAt(index)).posY - 16;
         // A bubble is shown while emoteTimer is positive. It is placed at bubbleX and bubbleY
         // when bubbleX is set; otherwise it is centred on the unit.
         if(unit.speechBubbles != null && unit.emoteTimer > 0) {
            int bubbleWidth = unit.speechBubbles[0].lineWidth;
            int bubbleLeft = unit.posX - bubbleWidth / 2 + 8;
            if(unit.bubbleX > -1) {
               bubbleLeft = unit.bubbleX;
               bubbleBottom = unit.bubbleY;
            }

            // Keeps the bubble at least 5 pixels from the left edge and 9 from the right; with
            // screenWidth 240 and width 60, left can be at most 171.
            if(bubbleLeft < 5) {
               bubbleLeft = 5;
            }

            if(bubbleLeft > GameCanvas.screenWidth - bubbleWidth - 9) {
               bubbleLeft = GameCanvas.screenWidth - bubbleWidth - 9;
            }

            unit.emoteTimer--;
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int bubbleHeight;
            // One line uses its own height; two lines use a fixed height of two font lines plus
            // padding.
            if(unit.speechBubbles[1] == null) {
               bubbleHeight = unit.speechBubbles[0].lineHeight;
            } else {
               bubbleHeight = (GameCanvas.fontHeight + 4) * 2;
            }

            g.setColor(16777215);
            g.fillRoundRect(bubbleLeft - 4, bubbleBottom - unit.bodyHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
            g.setColor(0);
            g.drawRoundRect(bubbleLeft - 4, bubbleBottom - unit.bodyHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
            int lineOffset = 0;

            for(int line = 0; line < 2 && unit.speechBubbles[line] != null; ++line) {
               unit.speechBubbles[line].draw(g, 16777215, bubbleLeft, bubbleBottom - unit.bodyHeight - 0 - bubbleHeight + lineOffset, false);
               lineOffset += unit.speechBubbles[line].lineHeight;
            }

            int tailX;
            // The tail stays at least 20 pixels inside both ends of the bubble.
            if((tailX = unit.posX + 8) < bubbleLeft + 20) {
               tailX = bubbleLeft + 20;
            } else if(tailX > bubbleLeft + bubbleWidth - 20) {
               tailX = bubbleLeft + bubbleWidth - 20;
            }

            if(this.slashImage == null) {
               this.slashImage = GameCanvas.loadImage("sa");
            }

            g.drawImage(this.slashImage, tailX, bubbleBottom - unit.bodyHeight - 0, 17);
         } else {
            // Once the timer runs out the bubble text is dropped, and a unit with a non-negative
            // effectType draws its effect at the same spot.
            unit.speechBubbles = null;
            if(unit.effectType >= 0) {
               unit.draw(g, unit.posX, bubbleBottom - unit.bodyHeight);
            }
         }
      }

      // In auto fight only the banner is drawn and the method returns, so the timer, menu, prompts
      // and round number are skipped.
      if(GameCanvas.dirty) {
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         if(this.autoImage == null) {
            this.autoImage = GameCanvas.loadImage("auto");
         }

         g.drawImage(this.autoImage, GameCanvas.screenWidth / 2 - 52, GameCanvas.fontHeight, 20);
         return;
      }

      if(this.countdown >= 0) {
         // The timer icon cycles through icons 36 to 39 with the frame counter.
         GameCanvas.instance.drawSlotIcon(g, screenWidth / 2 - 17, screenHeight - 16, 36 + GameCanvas.frameCounter % 4);
         GameCanvas.instance.drawDigits(g, screenWidth / 2, screenHeight - 13, String.valueOf(this.countdown), 0, -1);
         // The timer steps down once every 10 frames; when it drops below 0, any target selection
         // is cleared.
         if(GameCanvas.frameCounter % 10 == 0) {
            --this.countdown;
         }

         if(this.countdown < 0) {
            this.clearSelection();
         }
      }

      if(this.menuCursor >= 0 && this.menuCursor <= 4) {
         this.drawCursor(g, screenWidth / 2 - 80, GameCanvas.screenHeight * 3 / 4, this.menuCursor);
         GameCanvas.instance.drawSoftKeys(g, "确定", null, false);
         // A hint is shown while the menu is choosing the pet's action.
         if(this.ownPet > 0 && (this.userControlled || this.inSubMenu)) {
            GameCanvas.drawTextLine(g, 0, 0, "选择宠物的动作", 16777215, 20);
         }
      }

      if(this.targetType >= 0) {
         GameCanvas.instance.drawSoftKeys(g, "确定", "返回", false);
      }

      // Filters 2 and 11 select units on side 1, and they show a choose-target prompt.
      if(this.targetType == 2 || this.targetType == 11) {
         GameCanvas.drawTextLine(g, 0, 0, "请选择目标", 16777215, 20);
      }

      // The round label is centred using the font width of the full text.
      GameCanvas.drawTextLine(g, (GameCanvas.screenWidth - GameCanvas.font.stringWidth("第" + this.round + "回合")) / 2, 0, "第" + this.round + "回合", 16777215, 20);
   }

   /**
    * Plays one frame of a queued record whose start frame is cmd.posY. It returns 0 while the
    * record should stay in actions, 1 when it is finished, and 2 for the round-end type '9'. A
    * record whose start frame has not yet arrived returns 0 and does nothing. The type character
    * selects the behaviour, and findUnitById resolves the unit ids in amount and secondaryValue on
    * every frame.
    */
   private byte playAction(Graphics g, CommandRecord cmd) {
      if(GameCanvas.frameCounter >= cmd.posY) {
         int elapsed = GameCanvas.frameCounter - cmd.posY;
         if(cmd.type == '0') {
            ResourceLoader unit = findUnitById(cmd.amount);
            // Type '0' is a hit: the unit is pushed 8 pixels backwards on each of the first two
            // frames. Popups and the bubble are added once, because each helper clears the text it
            // used.
            if(elapsed < 2) {
               if(unit.facing == 1) {
                  unit.posX -= 8;
               } else {
                  unit.posX += 8;
               }
            }

            if(cmd.subText != null) {
               this.addHpPopup(unit, cmd);
            }

            if(cmd.altText != null) {
               this.addStatusPopup(unit, cmd);
            }

            if(cmd.text != null) {
               this.addSpeechBubble(unit, cmd);
            }

            // From frame 4 on, the unit sits 16 pixels in front of home, on the side given by
            // facing.
            if(elapsed >= 4) {
               unit.posX = unit.homeX + (unit.facing * 2 - 1) * 16;
               unit.posY = unit.homeY;
            }

            // With an animation (minValue not -1) the record lasts until playActionFrame reports
            // its end; without one it ends after 2 frames.
            if(cmd.minValue != -1) {
               if(playActionFrame(g, cmd, unit.posX, unit.posY, unit.posX, unit.posY, cmd.posY, GameCanvas.frameCounter) > 0) {
                  return (byte)1;
               }
            } else if(elapsed >= 2) {
               return (byte)1;
            }
         } else if(cmd.type == '1') {
            ResourceLoader attacker = findUnitById(cmd.amount);
            ResourceLoader target = findUnitById(cmd.secondaryValue);
            // Type '1' is a melee approach: for 4 frames the attacker covers a quarter of the
            // remaining gap, so a gap of 80 shrinks by 20, 15, 11 and 8 pixels. It then stands 4
            // pixels from the target.
            if(elapsed < 4) {
               attacker.posX += (target.posX - attacker.posX) / 4;
               attacker.posY += (target.posY - attacker.posY) / 4;
            } else {
               if(attacker.side == 0) {
                  attacker.posX = target.posX - 4;
               } else {
                  attacker.posX = target.posX + 4;
               }

               attacker.posY = target.posY;
            }

            if(cmd.text != null) {
               this.addMidBubble(attacker, cmd);
            }

            if(elapsed > 4) {
               // After frame 4 the attacker jumps back to 16 pixels from home (side 0 gives +16,
               // side 1 gives -16) and the record ends.
               attacker.posX = attacker.homeX + (attacker.side * -2 + 1) * 16;
               attacker.posY = attacker.homeY;
               return (byte)1;
            }
         } else if(cmd.type == '2') {
            ResourceLoader unit = findUnitById(cmd.amount);
            if(cmd.text != null) {
               this.addSpeechBubble(unit, cmd);
            }

            // Type '2' is cast on the spot; its HP popup waits until more than 2 frames have
            // passed.
            if(elapsed > 2 && cmd.subText != null) {
               this.addHpPopup(unit, cmd);
            }

            if(cmd.altText != null) {
               this.addStatusPopup(unit, cmd);
            }

            if(playActionFrame(g, cmd, unit.posX, unit.posY, unit.posX, unit.posY, cmd.posY, GameCanvas.frameCounter) > 0) {
               return (byte)1;
            }
         } else if(cmd.type == '3') {
            ResourceLoader unit;
            int fromX = (unit = findUnitById(cmd.amount)).posX;
            int fromY = unit.posY;
            int toX;
            int toY;
            // Type '3' sends an effect from the unit. secondaryValue -1 aims at x 32 for side 0,
            // or screenWidth - 32 otherwise, and 0 aims at the opposite edge; both of these use
            // the vertical middle for start and end. Any other value aims at that unit.
            if(cmd.secondaryValue == -1) {
               if(unit.side == 0) {
                  toX = 32;
               } else {
                  toX = screenWidth - 32;
               }

               toY = fromY = screenHeight / 2;
            } else if(cmd.secondaryValue == 0) {
               if(unit.side == 0) {
                  toX = screenWidth - 32;
               } else {
                  toX = 32;
               }

               toY = fromY = screenHeight / 2;
            } else {
               ResourceLoader target;
               toX = (target = findUnitById(cmd.secondaryValue)).posX;
               toY = target.posY;
            }

            if(cmd.text != null) {
               this.addMidBubble(unit, cmd);
            }

            if(playActionFrame(g, cmd, fromX, fromY, toX, toY, cmd.posY, GameCanvas.frameCounter) > 0) {
               return (byte)1;
            }
         } else {
            if(cmd.type == '4') {
               // Type '4' marks a unit dead, and '5' revives it with standing pose 1 or 3 by
               // facing.
               findUnitById(cmd.amount).dead = true;
               return (byte)1;
            }

            if(cmd.type == '5') {
               ResourceLoader unit;
               (unit = findUnitById(cmd.amount)).dead = false;
               if(unit.facing == 0) {
                  unit.animFrame = 1;
               } else {
                  unit.animFrame = 3;
               }

               return (byte)1;
            }

            if(cmd.type == '6') {
               ResourceLoader unit;
               if((unit = findUnitById(cmd.amount)) != null) {
                  // Type '6' moves the unit 16 pixels from home: left for side 0, right for side
                  // 1.
                  unit.posX = unit.homeX + 16 * (unit.side * 2 - 1);
               }

               return (byte)1;
            }

            if(cmd.type == '7') {
               // Types '7' and '8' show the text as a banner or append it to messages, and then
               // clear it.
               this.addCenterBanner(cmd);
               cmd.text = null;
               return (byte)1;
            }

            if(cmd.type == '8') {
               GameCanvas.messages.addElement(cmd.text);
               cmd.text = null;
               return (byte)1;
            }

            if(cmd.type == '9') {
               // Type '9' ends a round: every unit snaps home, the menu is scheduled 6 frames
               // later unless endFight is set, and "eft " is sent.
               ++this.round;
               int size = units.size();

               for(int index = 0; index < size; ++index) {
                  ResourceLoader unit;
                  (unit = (ResourceLoader)units.elementAt(index)).posX = unit.homeX;
                  unit.posY = unit.homeY;
               }

               if(!this.endFight) {
                  this.delay = (byte)6;
                  showHpBars = true;
               }

               GameCanvas.sendCommand("eft ");
               return (byte)2;
            }

            if(cmd.type == 'a') {
               // Tiles the effect over the screen in a centered grid
               int columns = GameCanvas.screenWidth / cmd.bonusValue;
               // With bonusValue 40 on a 240 by 320 screen, this gives 6 columns and 8 rows with
               // no margin; each tile is anchored at the bottom of its cell.
               int rows = GameCanvas.screenHeight / cmd.bonusValue;
               int left = GameCanvas.screenWidth - columns * cmd.bonusValue >> 1;
               int top = GameCanvas.screenHeight - rows * cmd.bonusValue >> 1;
               int result = 0;

               for(int column = 0; column < columns; ++column) {
                  for(int row = 0; row < rows; ++row) {
                     result |= playActionFrame(g, cmd, left + column * cmd.bonusValue, top + row * cmd.bonusValue + cmd.bonusValue, left + column * cmd.bonusValue, top + row * cmd.bonusValue + cmd.bonusValue, cmd.posY, GameCanvas.frameCounter);
                  }
               }

               if(result > 0) {
                  return (byte)1;
               }
            } else if(cmd.type == 'b') {
               // Slot coordinates are converted to pixels once, on the start frame, and written
               // back, so later frames reuse the pixel values.
               if(GameCanvas.frameCounter == cmd.posY) {
                  int[] position = getSlotPosition(cmd.anchorX, cmd.anchorY);
                  cmd.anchorX = position[0];
                  cmd.anchorY = position[1];
               }

               if(playActionFrame(g, cmd, cmd.anchorX, cmd.anchorY, cmd.anchorX, cmd.anchorY, cmd.posY, GameCanvas.frameCounter) > 0) {
                  return (byte)1;
               }
            } else {
               if(cmd.type == 'c') {
                  return (byte)1;
               }

               if(cmd.type == 's') {
                  // Type 's' places a centred label at the slot position and ends at once, while
                  // 'c' only consumes the record.
                  int[] position = getSlotPosition(cmd.anchorX, cmd.anchorY);
                  this.addFixedLabel(cmd, position[0], position[1]);
                  return (byte)1;
               }

               if(cmd.type == 'z') {
                  findUnitById(cmd.amount);
                  int separator;
                  if((separator = cmd.text.indexOf("\u001e")) > 0) {
                     cmd.text.substring(0, separator);
                     Integer.parseInt(cmd.text.substring(separator + 1), 16);
                  }

                  return (byte)1;
               }

               if(cmd.type == 'x') {
                  // Type 'x' walks a unit to a slot over count frames. The target is shifted by
                  // half the sprite width minus 8 and by half the body height, the same adjustment
                  // parseUnit uses for home positions.
                  ResourceLoader unit = findUnitById(cmd.amount);
                  int[] target = getSlotPosition(cmd.anchorX, cmd.anchorY);
                  Sprite sprite;
                  if((sprite = ResourceLoader.getSprite(unit.spriteId)) != null) {
                     unit.bodyHeight = sprite.height;
                  } else {
                     unit.spriteWidth = 0;
                     unit.bodyHeight = 0;
                  }

                  target[0] = target[0] + unit.spriteWidth / 2 - 8;
                  target[1] += (unit.bodyHeight + 1) / 2;
                  // Velocity is fixed on the start frame using integer division; with count 4 and
                  // a gap of 50, the unit moves 12 pixels per frame and the final snap covers the
                  // last 2.
                  if(cmd.posY == GameCanvas.frameCounter) {
                     unit.velX = (target[0] - unit.posX) / cmd.count;
                     unit.velY = (target[1] - unit.posY) / cmd.count;
                  }

                  // A lowercase letter in optionB picks a walking pose when the sprite exists ('l'
                  // gives 2; 'd', 'r' and 'u' give 4); otherwise optionB is a frame number. The
                  // pose is reassigned on every frame.
                  if(cmd.optionB.charAt(0) >= 'a' && cmd.optionB.charAt(0) <= 'z') {
                     if(sprite != null) {
                        switch(cmd.optionB.charAt(0)) {
                        case 'd':
                           unit.animFrame = 4;
                           break;
                        case 'l':
                           unit.animFrame = 2;
                           break;
                        case 'r':
                           unit.animFrame = 4;
                           break;
                        case 'u':
                           unit.animFrame = 4;
                           break;
                        default:
                           break;
                        }
                     }
                  } else {
                     unit.animFrame = (byte)Integer.parseInt(cmd.optionB);
                  }

                  // On the last frame the unit snaps to the target and its walking frame becomes a
                  // standing one: 6 becomes 1, 5 becomes 3, and anything else drops by one, so
                  // pose 4 ends as 3.
                  if(GameCanvas.frameCounter >= cmd.posY + cmd.count) {
                     unit.posX = target[0];
                     unit.posY = target[1];
                     if(unit.animFrame == 6) {
                        unit.animFrame = 1;
                     } else if(unit.animFrame == 5) {
                        unit.animFrame = 3;
                     } else {
                        --unit.animFrame;
                     }

                     return (byte)1;
                  }

                  // Dead units do not drift, but they still snap on the last frame.
                  if(!unit.dead) {
                     unit.posX += unit.velX;
                     unit.posY += unit.velY;
                  }
               } else if(cmd.type == 'r') {
                  Vector targets;
                  (targets = new Vector()).removeAllElements();
                  // Type 'r' returns one unit, or every unit when amount is -1 or lower, to home
                  // over count frames. Each unit ends in its homeFrame.
                  if(cmd.amount > -1) {
                     targets.addElement(findUnitById(cmd.amount));
                  } else {
                     targets = units;
                  }

                  for(int index = 0; index < targets.size(); ++index) {
                     ResourceLoader unit = (ResourceLoader)targets.elementAt(index);
                     if(cmd.posY == GameCanvas.frameCounter) {
                        unit.velX = (unit.homeX - unit.posX) / cmd.count;
                        unit.velY = (unit.homeY - unit.posY) / cmd.count;
                        if(ResourceLoader.getSprite(unit.spriteId) != null) {
                           if(unit.side == 0) {
                              unit.animFrame = 1;
                           } else {
                              unit.animFrame = 3;
                           }
                        }
                     }

                     if(GameCanvas.frameCounter >= cmd.posY + cmd.count) {
                        unit.posX = unit.homeX;
                        unit.posY = unit.homeY;
                        unit.animFrame = (byte)unit.homeFrame;
                        continue;
                     }

                     unit.posX += unit.velX;
                     unit.posY += unit.velY;
                  }

                  if(GameCanvas.frameCounter >= cmd.posY + cmd.count) {
                     return (byte)1;
                  }
               } else if(cmd.type == 'y') {
                  ResourceLoader unit = findUnitById(cmd.amount);
                  // Type 'y' only adds popups; each popup appears once, because the helpers clear
                  // the text they used.
                  if(cmd.subText != null) {
                     this.addHpPopup(unit, cmd);
                  }

                  if(cmd.altText != null) {
                     this.addStatusPopup(unit, cmd);
                  }
               } else {
                  if(cmd.type == 'q') {
                     // Type 'q' starts a shake at once that lasts anchorX frames.
                     GameCanvas.shakeDelay = 0;
                     GameCanvas.shakeFrames = cmd.anchorX;
                     return (byte)1;
                  }

                  if(cmd.type == 'e') {
                     // Types 'e' and 'h' re-issue their text through messages as "<r>emotion" and
                     // "<r>effect" commands, in the format handleCommand parses.
                     GameCanvas.messages.addElement("<r>emotion " + cmd.text);
                     return (byte)1;
                  }

                  if(cmd.type == 'h') {
                     GameCanvas.messages.addElement("<r>effect " + cmd.text);
                     return (byte)1;
                  }
               }
            }
         }
      }

      // Unknown types, and records that have not started or are still running, reach this point
      // and return 0.
      return (byte)0;
   }

   /**
    * Draws frame elapsed of a record's unit animation and effect. It returns -1 before startFrame,
    * 1 once elapsed exceeds the length, and 0 otherwise. The length is 4 unless the unit animation
    * has frames, in which case it is the longer of the unit and effect animations. The position
    * eases from start to end: with from 0, to 40 and length 4, x is 10, 13, 20, 40 and 40 on
    * frames 0 to 4.
    */
   private static byte playActionFrame(Graphics g, CommandRecord cmd, int fromX, int fromY, int toX, int toY, int startFrame, int currentFrame) {
      int elapsed;
      if((elapsed = currentFrame - startFrame) < 0) {
         return (byte)-1;
      } else {
         int totalFrames = 4;
         int effectFrames = 0;
         int unitFrames = 0;
         ResourceLoader unit = null;
         Sprite unitSprite = null;
         Sprite effectSprite = null;
         // minValue picks the unit's animation row, and maxValue picks the effect sprite, whose
         // row is stepValue; -1 in either one disables that part.
         if(cmd.minValue != -1 && (unitSprite = ResourceLoader.getSprite((unit = findUnitById(cmd.amount)).spriteId)) != null) {
            unitFrames = unitSprite.frames[cmd.minValue].length;
         }

         if(cmd.maxValue != -1 && (effectSprite = ResourceLoader.getSprite(cmd.maxValue)) != null) {
            effectFrames = effectSprite.frames[cmd.stepValue].length;
         }

         if(unitFrames > 0) {
            totalFrames = unitFrames > effectFrames?unitFrames:effectFrames;
         }

         if(elapsed > totalFrames) {
            return (byte)1;
         } else {
            int x;
            int y;
            if(elapsed != totalFrames) {
               x = (toX - fromX) / (totalFrames - elapsed) + fromX;
               y = (toY - fromY) / (totalFrames - elapsed) + fromY;
            } else {
               x = toX;
               y = toY;
            }

            if(unitSprite != null && unitFrames > elapsed) {
               unitSprite.draw(g, unit.frameData, x, y, cmd.minValue, elapsed);
               // Clearing needsRedraw stops drawUnits from drawing the unit's normal pose over
               // this frame.
               unit.needsRedraw = false;
            }

            if(effectSprite != null && effectFrames > elapsed) {
               effectSprite.draw(g, null, x, y, cmd.stepValue, elapsed);
            }

            return (byte)0;
         }
      }
   }

   /**
    * Adds a rising number above the unit from subText, written as "value" or "value|type"; without
    * a type, a type from 0 to 2 is chosen at random. The value is also added to hpDelta, and
    * hitTimer is set to 15 frames, so "-35|1" adds -35 and "+20" adds 20 once its plus sign is
    * stripped. subText is cleared, so each record adds its popup only once.
    */
   private void addHpPopup(ResourceLoader unit, CommandRecord cmd) {
      Particle particle;
      (particle = new Particle()).textAlign = 2;
      int separator;
      // 124 is the character '|'.
      if((separator = cmd.subText.indexOf(124)) == -1) {
         particle.text = cmd.subText;
         particle.type = (byte)(Math.abs(GameCanvas.random.nextInt()) % 3);
      } else {
         particle.text = cmd.subText.substring(0, separator);
         particle.type = Byte.parseByte(cmd.subText.substring(separator + 1, cmd.subText.length()));
      }

      particle.frame = 0;
      particle.flip = unit.side == 0;
      particle.x = unit.posX - 8;
      // The popup starts 8 pixels above the top of the sprite and drifts 4 pixels up.
      particle.y = unit.posY - unit.bodyHeight - 8;
      particle.targetY = particle.y - 4;
      particle.targetX = particle.x;
      particle.delay = 2;
      this.floatTexts.addElement(particle);
      cmd.subText = null;
      unit.hitTimer = 15;
      if(particle.text.charAt(0) == '+') {
         particle.text = particle.text.substring(1);
      }

      unit.hpDelta += Integer.parseInt(particle.text);
   }

   /**
    * Same popup as addHpPopup but built from altText, with textAlign 1 instead of 2, and without
    * touching hpDelta or hitTimer.
    */
   private void addStatusPopup(ResourceLoader unit, CommandRecord cmd) {
      Particle particle;
      (particle = new Particle()).textAlign = 1;
      int separator;
      if((separator = cmd.altText.indexOf(124)) == -1) {
         particle.text = cmd.altText;
         particle.type = (byte)(Math.abs(GameCanvas.random.nextInt()) % 3);
      } else {
         particle.text = cmd.altText.substring(0, separator);
         particle.type = Byte.parseByte(cmd.altText.substring(separator + 1, cmd.altText.length()));
      }

      particle.frame = 0;
      particle.flip = unit.side == 0;
      particle.x = unit.posX - 8;
      particle.y = unit.posY - unit.bodyHeight - 8;
      particle.targetY = particle.y - 4;
      particle.targetX = particle.x;
      particle.delay = 2;
      this.floatTexts.addElement(particle);
      cmd.altText = null;
   }

   /**
    * Formats cmd.text into a RichText particle placed at the screen edge of the unit's side, level
    * with the top of its sprite. Side 0 sits at x 0; other sides end 10 pixels from the right
    * edge.
    */
   private void addSpeechBubble(ResourceLoader unit, CommandRecord cmd) {
      Particle particle;
      (particle = new Particle()).image = new RichText();
      particle.image.formatText(cmd.text, 0, 1000, '9', '9');
      particle.getWidth();
      if(unit.side == 0) {
         particle.x = 0;
      } else {
         particle.x = GameCanvas.screenWidth - particle.width - 10;
      }

      particle.y = unit.posY - unit.bodyHeight;
      particle.frame = 4;
      this.floatTexts.addElement(particle);
      cmd.text = null;
   }

   /**
    * Like addSpeechBubble, but the text slides across the middle third: from screenWidth / 3 to
    * twice that for side 0, and the other way otherwise; on a 240-wide screen that is 80 to 160.
    */
   private void addMidBubble(ResourceLoader unit, CommandRecord cmd) {
      Particle particle;
      (particle = new Particle()).image = new RichText();
      particle.image.formatText(cmd.text, 0, 1000, '9', '9');
      particle.getWidth();
      if(unit.side == 0) {
         particle.x = screenWidth / 3;
         particle.targetX = screenWidth / 3 * 2;
      } else {
         particle.x = screenWidth / 3 * 2;
         particle.targetX = screenWidth / 3;
      }

      particle.delay = 3;
      particle.frame = 4;
      this.floatTexts.addElement(particle);
      cmd.text = null;
   }

   /**
    * Centres the text at a quarter of the screen height with no movement; its frame value comes
    * from cmd.count rather than the fixed 4 the other bubbles use.
    */
   private void addCenterBanner(CommandRecord cmd) {
      Particle particle;
      (particle = new Particle()).image = new RichText();
      particle.image.formatText(cmd.text, 0, 1000, '9', '9');
      particle.getWidth();
      particle.x = screenWidth / 2 - particle.width / 2;
      particle.targetX = particle.x;
      particle.y = screenHeight / 4;
      particle.targetY = particle.y;
      particle.delay = 0;
      particle.frame = cmd.count;
      this.floatTexts.addElement(particle);
      cmd.text = null;
   }

   /**
    * Moves the highlight to the next (forward) or previous matching unit, wrapping around, and
    * returns that unit; it returns null when none matches. Highlights on all units are cleared
    * first, so on null nothing is highlighted and selectedIndex keeps its old value. Filter 8
    * returns null at once. For example, with selectedIndex 0 and side-1 units at indices 1 and 3,
    * filter 2 forward picks 1, and backward from 1 picks 3.
    */
   private ResourceLoader selectTarget(int filter, boolean forward) {
      if(filter == 8) {
         return null;
      }

      int size = units.size();

      for(int index = 0; index < size; ++index) {
         ((ResourceLoader)units.elementAt(index)).endFight = false;
      }

      if(filter == 8) {
         units.elementAt(this.selectedIndex);
         int next;
         if((next = this.selectedIndex + 1) < size) {
            ResourceLoader unit = (ResourceLoader)units.elementAt(next);
            this.selectedIndex = (byte)next;
            unit.endFight = true;
            return unit;
         }

         if(0 <= this.selectedIndex) {
            ResourceLoader unit = (ResourceLoader)units.elementAt(0);
            this.selectedIndex = 0;
            unit.endFight = true;
            return unit;
         }
      }

      if(forward) {
         for(int index = this.selectedIndex + 1; index < size; ++index) {
            ResourceLoader unit = (ResourceLoader)units.elementAt(index);
            if(this.matchesTarget(filter, unit)) {
               this.selectedIndex = (byte)index;
               unit.endFight = true;
               return unit;
            }
         }

         // The wrap includes selectedIndex itself, so the current unit is kept when it is the only
         // match.
         for(int index = 0; index <= this.selectedIndex; ++index) {
            ResourceLoader unit = (ResourceLoader)units.elementAt(index);
            if(this.matchesTarget(filter, unit)) {
               this.selectedIndex = (byte)index;
               unit.endFight = true;
               return unit;
            }
         }
      } else {
         for(int index = this.selectedIndex - 1; index >= 0; --index) {
            ResourceLoader unit = (ResourceLoader)units.elementAt(index);
            if(this.matchesTarget(filter, unit)) {
               this.selectedIndex = (byte)index;
               unit.endFight = true;
               return unit;
            }
         }

         for(int index = size - 1; index >= this.selectedIndex; --index) {
            ResourceLoader unit = (ResourceLoader)units.elementAt(index);
            if(this.matchesTarget(filter, unit)) {
               this.selectedIndex = (byte)index;
               unit.endFight = true;
               return unit;
            }
         }
      }

      return null;
   }

   /**
    * Tests a unit against a filter code. 0 matches the unit whose npcId is ownId + 3, and 6 the
    * unit whose npcId is ownId. 1 and 3 match living units on side 0, 2 and 4 living units on side
    * 1, and 5 any living unit. 7 and 9 match dead units on side 0 and side 1, 10 and 11 any unit
    * on side 0 or side 1, and 12 every unit; 8 and any other code match nothing.
    */
   private boolean matchesTarget(int filter, ResourceLoader unit) {
      switch(filter) {
      case 0:
         if(unit.npcId == this.ownId + 3) {
            return true;
         }
         break;
      case 1:
         if(unit.side == 0 && !unit.dead) {
            return true;
         }
         break;
      case 2:
         if(unit.side == 1 && !unit.dead) {
            return true;
         }
         break;
      case 3:
         if(unit.side == 0 && !unit.dead) {
            return true;
         }
         break;
      case 4:
         if(unit.side == 1 && !unit.dead) {
            return true;
         }
         break;
      case 5:
         if(!unit.dead) {
            return true;
         }
         break;
      case 6:
         if(unit.npcId == this.ownId) {
            return true;
         }
         break;
      case 7:
         if(unit.side == 0 && unit.dead) {
            return true;
         }
         break;
      case 9:
         if(unit.side == 1 && unit.dead) {
            return true;
         }
         break;
      case 10:
         if(unit.side == 0) {
            return true;
         }
         break;
      case 11:
         if(unit.side == 1) {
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

   /**
    * Decides the menu state after a player or pet command is sent. With userControlled, the menu
    * always reopens at slot 0 in the submenu. Otherwise a submenu pass is closed, or, on a first
    * pass with ownPet positive, the pet submenu opens. For example, with a pet and no
    * userControlled, the player's attack opens the pet menu, and the pet's choice then clears
    * inSubMenu.
    */
   private void afterAction() {
      if(this.userControlled) {
         this.actionPrefix = null;
         this.menuCursor = (byte)0;
         this.inSubMenu = true;
      } else if(this.inSubMenu) {
         this.inSubMenu = false;
      } else if(this.ownPet > 0) {
         this.actionPrefix = null;
         this.menuCursor = (byte)0;
         this.inSubMenu = true;
      }

   }

   /**
    * Builds a unit from a "<r>person" command: the side digit is at index 10, the facing digit at
    * index 12, and a comma list starts at index 15. The list holds the name, an equipment count n,
    * n numbers, then npcId, hp, maxHp, a dead flag "1", slot x and slot y; with n = 2 these last
    * six are fields 4 to 9. Empty numbers stay 0. The first number becomes spriteId, and frameData
    * is dropped when that number is above 12.
    */
   private static ResourceLoader parseUnit(String line) {
      ResourceLoader unit;
      (unit = new ResourceLoader()).needsRedraw = true;
      String[] fields;
      String name = (fields = TextTokenizer.split(line.substring(15), ","))[0];
      int equipCount = Integer.parseInt(fields[1]);
      unit.frameData = new int[equipCount];

      for(int index = 0; index < equipCount; ++index) {
         if(fields[index + 2] != null && fields[index + 2].length() > 0) {
            unit.frameData[index] = Integer.parseInt(fields[index + 2]);
         }
      }

      int spriteId;
      if((spriteId = unit.frameData[0]) > 12) {
         unit.frameData = null;
      }

      unit.spriteId = (short)spriteId;
      if(ResourceLoader.getSprite(unit.spriteId) != null) {
         unit.bodyHeight = ResourceLoader.getSprite(unit.spriteId).height;
      }

      unit.spriteWidth = 32;
      unit.npcId = (short)Integer.parseInt(fields[2 + equipCount]);
      unit.hp = Integer.parseInt(fields[3 + equipCount]);
      unit.maxHp = Integer.parseInt(fields[4 + equipCount]);
      unit.dead = "1".equals(fields[5 + equipCount]);
      String slotX = fields[6 + equipCount];
      String slotY = fields[7 + equipCount];
      // A slot value that is empty or "0" leaves that home coordinate at 0; only slot y decides
      // whether the unit is placed.
      if(slotX != null && !"".equals(slotX) && !"0".equals(slotX)) {
         unit.homeX = Integer.parseInt(slotX);
      }

      boolean hasSlot;
      if(slotY != null && !"".equals(slotY) && !"0".equals(slotY)) {
         unit.homeY = Integer.parseInt(slotY);
         hasSlot = true;
      } else {
         hasSlot = false;
      }

      unit.setLabel(name, 1000);
      // A leading colon is stripped from the first label line.
      if(unit.labelLines[0].startsWith(":")) {
         unit.labelLines[0] = unit.labelLines[0].substring(1);
      }

      unit.facing = (byte)(line.charAt(12) - 48);
      // Side and the standing pose (1 for facing 0, 3 otherwise) are set only when slot y is
      // present.
      if(hasSlot) {
         if(line.charAt(10) == '0') {
            unit.side = 0;
         } else {
            unit.side = 1;
         }

         if(unit.facing == 0) {
            unit.animFrame = 1;
         } else {
            unit.animFrame = 3;
         }

         unit.homeFrame = unit.animFrame;
         Sprite sprite;
         if((sprite = ResourceLoader.getSprite(unit.spriteId)) != null) {
            unit.bodyHeight = sprite.height;
         } else {
            // Without a sprite, a body height of 40 is assumed for placement.
            unit.bodyHeight = 40;
         }

         // Home becomes a pixel position: on the 240 by 320 grid, slot (3, 10) with body height 40
         // gives x = 10 + 30 + 5 + 16 - 8 = 53 and y = 4 + 120 + 6 + 20 = 150.
         unit.posX = getSlotPosition(unit.homeX, unit.homeY)[0] + unit.spriteWidth / 2 - 8;
         unit.posY = getSlotPosition(unit.homeX, unit.homeY)[1] + (unit.bodyHeight + 1) / 2;
         unit.homeX = unit.posX;
         unit.homeY = unit.posY;
      }

      return unit;
   }

   /**
    * Draws each unit still marked needsRedraw in its sprite pose at posX and posY. A highlighted
    * unit also gets a marker that depends on side and facing, plus its name. Units already drawn
    * by playActionFrame this frame are skipped.
    */
   private static void drawUnits(Graphics g, Vector unitList) {
      for(int index = 0; index < unitList.size(); ++index) {
         ResourceLoader unit;
         int x = (unit = (ResourceLoader)unitList.elementAt(index)).posX;
         int y = unit.posY;
         if(unit.needsRedraw) {
            // While GameCanvas.ready is false, every marked unit also gets its name with a
            // one-pixel shadow, even a unit without a sprite.
            if(!GameCanvas.ready) {
               g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               g.setColor(0);
               g.drawString(unit.labelLines[0], x + 1, unit.posY - unit.bodyHeight - GameCanvas.fontHeight, 17);
               g.setColor(16777215);
               g.drawString(unit.labelLines[0], x, unit.posY - unit.bodyHeight - GameCanvas.fontHeight - 1, 17);
            }

            Sprite sprite = null;
            if(unit.spriteId != -1) {
               sprite = ResourceLoader.getSprite(unit.spriteId);
            }

            if(sprite == null) {
               continue;
            }

            // Dead units use pose 14 when npcId is below 20, and 13 otherwise.
            if(unit.dead) {
               if(unit.npcId < 20) {
                  unit.animFrame = 14;
               } else {
                  unit.animFrame = 13;
               }
            }

            unit.bodyHeight = sprite.height;
            sprite.draw(g, unit.frameData, x, y, unit.animFrame, GameCanvas.frameCounter);
            // The marker sits 20 pixels ahead of the unit in its facing direction.
            if(unit.facing == 1) {
               x += 20;
            } else {
               x -= 20;
            }

            int markerY = y - unit.bodyHeight / 2;
            if(unit.endFight) {
               markerY -= 2;
               if(unit.side == 0) {
                  if(unit.facing == 1) {
                     GameCanvas.instance.drawSlotIcon(g, x + 10, markerY, 40);
                  } else {
                     GameCanvas.instance.drawSlotIcon(g, x + 10, markerY, 41);
                  }
               } else if(unit.facing == 0) {
                  GameCanvas.instance.drawSlotIcon(g, x, markerY, 41);
               } else {
                  GameCanvas.instance.drawSlotIcon(g, x, markerY, 40);
               }
            }

            if(unit.endFight) {
               int nameX = unit.posX;
               int nameY = unit.posY - unit.bodyHeight - GameCanvas.fontHeight - 10;
               // The name is drawn shadow first, at the same height as the name drawn when the
               // canvas is not ready.
               GameCanvas.drawTextLine(g, nameX + 1, nameY + 10, unit.labelLines[0], 0, 17);
               GameCanvas.drawTextLine(g, nameX, nameY + 9, unit.labelLines[0], unit.textColors[0], 17);
            }
         }
      }
   }

   /**
    * Ends target selection and removes the highlight from every unit.
    */
   private void clearSelection() {
      this.targetType = -1;
      int size = units.size();

      for(int index = 0; index < size; ++index) {
         ((ResourceLoader)units.elementAt(index)).endFight = false;
      }

   }

   /**
    * Converts a slot pair to pixels. A negative slotX refers to a unit. slotX 0 to 21 gives the
    * centre of grid cell (slotX, slotY); 22 to 43 gives the top-left corner of cell (slotX - 22,
    * slotY - 26); larger values give (0, 0). On the 240 by 320 grid, slot x 5 gives 65 and slot x
    * 27 gives 60.
    */
   private static int[] getSlotPosition(int slotX, int slotY) {
      int[] position = new int[2];
      if(slotX < 0) {
         // Negative x anchors to the unit whose id is given as y
         ResourceLoader unit = findUnitById(slotY);
         position[0] = unit.posX;
         // -1 gives half a body height above posY, -2 gives posY itself, and any other negative
         // value gives half a body height below.
         if(slotX == -1) {
            position[1] = unit.posY - unit.bodyHeight / 2;
         } else if(slotX == -2) {
            position[1] = unit.posY;
         } else {
            position[1] = unit.posY + unit.bodyHeight / 2;
         }
      } else if(slotX < 22) {
         position[0] = offsetX + cellWidth * slotX + (cellWidth >> 1);
         position[1] = offsetY + cellHeight * slotY + (cellHeight >> 1);
      } else if(slotX < 44) {
         position[0] = offsetX + cellWidth * (slotX - 22);
         position[1] = offsetY + cellHeight * (slotY - 26);
      }

      return position;
   }

   private void addFixedLabel(CommandRecord cmd, int x, int y) {
      Particle particle;
      (particle = new Particle()).image = new RichText();
      particle.image.formatText(cmd.text, 0, 1000, '9', '9');
      particle.getWidth();
      // The label is centred horizontally on x and vertically on one font line around y, and it
      // does not move.
      particle.x = x - (particle.width >> 1);
      particle.y = y - (GameCanvas.fontHeight >> 1);
      particle.targetX = particle.x;
      particle.targetY = particle.y;
      particle.delay = 0;
      particle.frame = 4;
      this.floatTexts.addElement(particle);
      cmd.text = null;
   }

   // Falls back to the last unit when no id matches; null only if there are no units
   private static ResourceLoader findUnitById(int unitId) {
      ResourceLoader unit = null;
      int size = units.size();

      for(int index = 0; index < size; ++index) {
         unit = (ResourceLoader)units.elementAt(index);
         // When ids repeat, the first unit with a matching id wins.
         if(unitId == unit.npcId) {
            break;
         }
      }

      return unit;
   }

   /**
    * Resets speedMode and reports the class load with the same "cp" tag the static initializer
    * uses.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cp");
      speedMode = (byte)0;
   }

   /**
    * Returns the static state to its defaults; units stays null until the next constructor call
    * creates a new vector.
    */
   public static void staticSuperCleaningRoutine() {
      units = null;
      offsetX = 0;
      offsetY = 0;
      cellWidth = 0;
      cellHeight = 0;
      speedMode = (byte)0;
   }

   static {
      // Runs when the class is initialised and does the same as staticClinitSuperClone.
      MultiME.classLoaded("cp");
      speedMode = (byte)0;
   }
}
