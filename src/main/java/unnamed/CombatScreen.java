package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * G1's battle screen, opened by the map on "<r>combat": the units of "<r>person", the command menu on
 * "<r>fight", the rounds of "<r>act" records (ChatCommand) and "<r>lm" hit points; after the round that
 * ends the fight the server puts the player back on the map ("<r>walk").
 */
public final class CombatScreen implements Component
{
   public short monsterType;     // the player's own unit (the id of "<r>combat")
   public Image snapshot;        // the map behind the battle
   public static Vector units;
   public Vector actions;
   public Vector floatTexts;
   public byte menuCursor = -1;  // the command chosen in the menu, -1 while no menu is shown
   public byte targetType = -1;  // 2 while an enemy is chosen as the target
   public byte selectedIndex;
   public String actionPrefix;
   public boolean showHpBars;
   public boolean endFight;
   public byte delay;
   public byte round = 1;
   public Image menuImage;
   public String[] menuLabels = new String[] {"\u666e\u901a\u653b\u51fb", "\u4f7f\u7528\u6280\u80fd", "\u4f7f\u7528\u7269\u54c1", "\u9632\u5fa1", "\u9003\u8dd1"};
   public static int offsetX;
   public static int offsetY;
   public static int cellWidth;
   public static int cellHeight;

   static {
      MultiME.classLoaded("z");
   }

   public CombatScreen() {
      cellWidth = GameCore2.screenWidth / 22;
      cellHeight = GameCore2.screenHeight / 26;
      offsetX = GameCore2.screenWidth - cellWidth * 22 >> 1;
      offsetY = GameCore2.screenHeight - cellHeight * 26 >> 1;
      units = new Vector();
      this.actions = new Vector();
      this.floatTexts = new Vector();
      this.menuImage = GameCore2.loadImage("fmenu");
      for (int index = GameCore2.sceneController.activeMenus.size() - 1; index >= 0; --index) {
         if (!GameCore2.sceneController.activeMenus.elementAt(index).equals(GameCore2.sceneController.keepItem)) {
            GameCore2.sceneController.activeMenus.removeElementAt(index);
         }
      }
      GameCore2.sceneController.busy = false;
      GameCore2.inputLocked = false;
   }

   public final int handleKey(int keyCode) {
      if (keyCode == -1000) {
         return -1000;
      }
      int action = GameCore2.mapKeyCode(keyCode);
      if (this.menuCursor >= 0) {
         if (action == 2) {
            this.menuCursor = (byte)(this.menuCursor == 0 ? 4 : this.menuCursor - 1);
         } else if (action == 5) {
            this.menuCursor = (byte)(this.menuCursor == 4 ? 0 : this.menuCursor + 1);
         } else if (action == 8 || keyCode == -6) {
            if (this.menuCursor == 0) {
               this.targetType = 2;
               showHpBars = true;
               this.selectedIndex = 0;
               this.actionPrefix = "attack ";
               this.selectTarget(true);
               this.menuCursor = -1;
            } else if (this.menuCursor == 1) {
               GameCore2.sceneController.show("<pmg(g:z)>\u4f60\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u6218\u6597\u6280\u80fd\u3002");
            } else if (this.menuCursor == 2) {
               GameCore2.sceneController.show("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
            } else {
               GameCore2.handleCommand(this.menuCursor == 3 ? "recovery" : "escape");
               this.menuCursor = -1;
            }
            GameCore2.pushCommand("<r>fight", 'a');
         }
      } else if (this.targetType >= 0) {
         if (action == 8 || keyCode == -6) {
            Actor1 target = (Actor1)units.elementAt(this.selectedIndex);
            GameCore2.handleCommand(this.actionPrefix + target.actorType);
            this.clearSelection();
            showHpBars = false;
            GameCore2.commandStack.removeAllElements();
         } else if (action == 1) {
            this.selectTarget(false);
         } else if (action == 6) {
            this.selectTarget(true);
         } else if (keyCode == -7) {
            showHpBars = false;
            this.clearSelection();
            this.actionPrefix = "";
            this.menuCursor = 0;
         }
      }
      return -1000;
   }

   public final int[] handlePointer(int[] point) {
      if (point == null || GameCore2.handleTouchKeys(this)) {
         return null;
      }
      if (GameCore2.isHitMenu(point)) {
         this.handleKey(-6);
      } else if (GameCore2.isHitBack(point)) {
         this.handleKey(-7);
      } else if (this.menuCursor >= 0) {
         int left = GameCore2.screenWidth / 2 - 86 + 3;
         int top = GameCore2.screenHeight * 3 / 4;
         for (int slot = 0; slot < 5; ++slot) {
            if (GameCore2.hitTest(point, left + slot * 34, top, 34, 34)) {
               if (this.menuCursor != slot) {
                  this.menuCursor = (byte)slot;
               } else {
                  this.handleKey(-6);
               }
            }
         }
      } else if (this.targetType >= 0) {
         for (int index = 0; index < units.size(); ++index) {
            Actor1 unit = (Actor1)units.elementAt(index);
            if (unit.side == 1 && !unit.dead && GameCore2.hitTest(point, unit.homeX + 8 - 20, unit.homeY - unit.heightPx, 40, unit.heightPx)) {
               if (this.selectedIndex != index) {
                  ((Actor1)units.elementAt(this.selectedIndex)).endFight = false;
                  this.selectedIndex = (byte)index;
                  unit.endFight = true;
               } else {
                  this.handleKey(-6);
               }
            }
         }
      }
      return null;
   }

   public final byte processMessages(Vector commands) {
      int index = 0;
      while (index < commands.size()) {
         Object command = commands.elementAt(index);
         byte result = 0;
         if (!command.getClass().isArray()) {
            result = this.handleCommand((String)command);
         }
         if (result != 0) {
            if (commands.size() > index && result != -2) {
               commands.removeElementAt(index);
            }
            if (result < 0) {
               return result;
            }
            continue;
         }
         ++index;
      }
      return 0;
   }

   private byte handleCommand(String command) {
      if (command.startsWith("<r>act")) {
         showHpBars = false;
         GameCore2.toastTimer = -1;
         this.menuCursor = -1;
         ChatCommand action = new ChatCommand();
         action.parse(command, GameCore2.frameCounter);
         this.actions.addElement(action);
         if (this.targetType != -1) {
            this.clearSelection();
         }
         return 1;
      } else if (command.equals("<r>fight")) {
         if (!GameCore2.dirty) {
            this.menuCursor = 0;
            showHpBars = true;
         }
         return 1;
      } else if (command.startsWith("<r>cnt")) {
         GameCore2.inputLocked = false;
         GameCore2.toastTimer = -1;
         GameCore2.instance.overlay.active = false;
         return 1;
      } else if (command.startsWith("<r>lm")) {
         Tokenizer.init(command, 6, ",");
         Actor1 unit = findUnit(Integer.parseInt(Tokenizer.nextToken()));
         if (unit != null) {
            unit.hp = Integer.parseInt(Tokenizer.nextToken());
            unit.maxHp = Integer.parseInt(Tokenizer.nextToken());
         }
         return 1;
      } else if (command.startsWith("<r>walk") || command.startsWith("<r>follow")) {
         // the fight is over: the map reads this message again
         GameCore2.currentScreen = new MapScene();
         MapScene.player = null;
         GameCore2.instance.overlay.startPhaseFlagged(Math.abs(GameCore2.random.nextInt() % 3) + 2, false);
         return -2;
      } else if (command.startsWith("<r>person")) {
         units.addElement(parseUnit(command));
         return 1;
      } else if (command.startsWith("<r>endfight")) {
         this.endFight = true;
         return 1;
      }
      return 0;
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      if (this.delay > 0 && --this.delay == 0 && !GameCore2.dirty) {
         this.menuCursor = 0;
         showHpBars = true;
      }
      if (this.snapshot != null) {
         g.drawImage(this.snapshot, 0, 0, 20);
      }
      int count = this.actions.size();
      byte[] results = new byte[count];
      for (int index = 0; index < count; ++index) {
         results[index] = this.playAction((ChatCommand)this.actions.elementAt(index));
      }
      for (int index = count - 1; index >= 0; --index) {
         if (results[index] != 0) {
            this.actions.removeElementAt(index);
         }
      }
      for (int index = 0; index < units.size(); ++index) {
         this.drawUnit(g, (Actor1)units.elementAt(index));
      }
      for (int index = this.floatTexts.size() - 1; index >= 0; --index) {
         if (((MovingSprite)this.floatTexts.elementAt(index)).drawAndAdvance(g, GameCore2.frameCounter)) {
            this.floatTexts.removeElementAt(index);
         }
      }
      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      if (this.menuCursor >= 0) {
         GameCore2.drawText(g, GameCore2.screenWidth >> 1, GameCore2.screenHeight / 4, this.menuLabels[this.menuCursor], 16777215, 17);
         this.drawMenu(g, GameCore2.screenWidth / 2 - 80, GameCore2.screenHeight * 3 / 4, this.menuCursor);
         GameCore2.instance.drawSoftKeys(g, "\u786e\u5b9a", null, false);
      }
      if (this.targetType >= 0) {
         GameCore2.instance.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
         GameCore2.drawText(g, 0, 0, "\u8bf7\u9009\u62e9\u76ee\u6807", 16777215, 20);
      }
      String label = "\u7b2c" + this.round + "\u56de\u5408";
      GameCore2.drawText(g, (GameCore2.screenWidth - GameCore2.font.stringWidth(label)) / 2, 0, label, 16777215, 20);
   }

   private void drawMenu(Graphics g, int x, int y, int selected) {
      g.setClip(x, y, 160, 32);
      g.drawImage(GameCore2.getCachedImage("tou7"), x, y, 20);
      g.drawImage(this.menuImage, x - 40, y - 16, 20);
      g.setClip(x + selected * 32 - 3, y - 3, 40, 40);
      g.drawImage(this.menuImage, x + selected * 32 - 3, y - 16, 0);
      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
   }

   private void drawUnit(Graphics g, Actor1 unit) {
      Icon icon = Actor1.iconOf(unit.actorId);
      if (icon != null) {
         unit.heightPx = icon.height;
         icon.draw(g, unit.spriteParams, unit.posX, unit.posY, unit.dead ? 13 : unit.animFrame, GameCore2.frameCounter);
      }
      GameCore2.drawText(g, unit.posX + 8, unit.posY - unit.heightPx - GameCore2.fontHeight, unit.nameTexts[0], unit.endFight ? 16776960 : 16777215, 17);
      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      if (showHpBars && unit.maxHp > 0) {
         // the hit points in a bar of 20 pixels under the name
         int barX = unit.posX - 2;
         int barY = unit.posY + 2;
         g.setColor(0);
         g.fillRect(barX, barY, 22, 4);
         g.setColor(16711680);
         g.fillRect(barX + 1, barY + 1, unit.hp * 20 / unit.maxHp, 2);
      }
   }

   // plays one record of the round for this frame; not 0 when it is done
   private byte playAction(ChatCommand cmd) {
      if (GameCore2.frameCounter < cmd.posY) {
         return 0;
      }
      int elapsed = GameCore2.frameCounter - cmd.posY;
      if (cmd.commandType == '0') {
         Actor1 unit = findUnit(cmd.primaryValue);
         if (elapsed < 2) {
            unit.posX += unit.side == 0 ? -8 : 8;
         }
         if (cmd.subText != null) {
            // the change of hit points rises above the unit
            MovingSprite popup = new MovingSprite();
            int separator = cmd.subText.indexOf('|');
            popup.text = separator < 0 ? cmd.subText : cmd.subText.substring(0, separator);
            popup.pathIndex = (byte)(Math.abs(GameCore2.random.nextInt()) % 3);
            popup.textStyle = 2;
            popup.reverse = unit.side == 0;
            popup.posX = unit.posX - 8;
            popup.posY = unit.posY - unit.heightPx - 8;
            this.floatTexts.addElement(popup);
            cmd.subText = null;
         }
         return (byte)(elapsed >= 2 ? 1 : 0);
      } else if (cmd.commandType == '1') {
         Actor1 attacker = findUnit(cmd.primaryValue);
         Actor1 target = findUnit(cmd.secondaryValue);
         if (elapsed < 4) {
            attacker.posX += (target.posX - attacker.posX) / 4;
            attacker.posY += (target.posY - attacker.posY) / 4;
            return 0;
         }
         attacker.posX = attacker.homeX;
         attacker.posY = attacker.homeY;
         return 1;
      } else if (cmd.commandType == '4') {
         findUnit(cmd.primaryValue).dead = true;
         return 1;
      } else if (cmd.commandType == '7') {
         // a line of text in the middle of the screen for a while
         MovingSprite banner = new MovingSprite();
         banner.sprite = new TextSegment();
         banner.sprite.layout(cmd.text, 0, 1000, '9', '9');
         banner.posX = GameCore2.screenWidth / 2 - banner.getWidth() / 2;
         banner.targetX = banner.posX;
         banner.posY = GameCore2.screenHeight / 4;
         banner.targetY = banner.posY;
         banner.step = cmd.count;
         this.floatTexts.addElement(banner);
         return 1;
      } else if (cmd.commandType == '9') {
         // the round is over: everyone goes home and the server hears that the round was shown
         ++this.round;
         for (int index = 0; index < units.size(); ++index) {
            Actor1 unit = (Actor1)units.elementAt(index);
            unit.posX = unit.homeX;
            unit.posY = unit.homeY;
         }
         if (!this.endFight) {
            this.delay = 6;
            showHpBars = true;
         }
         GameCore2.handleCommand("eft ");
         return 2;
      }
      return 1;
   }

   private void selectTarget(boolean forward) {
      int size = units.size();
      for (int step = 1; step <= size; ++step) {
         int index = ((forward ? this.selectedIndex + step : this.selectedIndex - step) % size + size) % size;
         Actor1 unit = (Actor1)units.elementAt(index);
         if (unit.side == 1 && !unit.dead) {
            ((Actor1)units.elementAt(this.selectedIndex)).endFight = false;
            this.selectedIndex = (byte)index;
            unit.endFight = true;
            return;
         }
      }
   }

   private void clearSelection() {
      this.targetType = -1;
      for (int index = 0; index < units.size(); ++index) {
         ((Actor1)units.elementAt(index)).endFight = false;
      }
   }

   // <r>person S,F,,name,count,parts...,id,hp,maxHp,dead,x,y (S side, F facing, x and y in cells of 22 x 26)
   private static Actor1 parseUnit(String line) {
      Actor1 unit = new Actor1();
      String[] fields = Tokenizer.split(line.substring(15), ",");
      int count = Integer.parseInt(fields[1]);
      unit.spriteParams = new int[count];
      for (int index = 0; index < count; ++index) {
         if (fields[index + 2].length() > 0) {
            unit.spriteParams[index] = Integer.parseInt(fields[index + 2]);
         }
      }
      unit.actorId = unit.spriteParams[0];
      if (unit.actorId > 12) {
         unit.spriteParams = null;
      }
      unit.actorType = (short)Integer.parseInt(fields[2 + count]);
      unit.hp = Integer.parseInt(fields[3 + count]);
      unit.maxHp = Integer.parseInt(fields[4 + count]);
      unit.dead = "1".equals(fields[5 + count]);
      unit.setName(fields[0], 1000);
      unit.side = line.charAt(10) == '0' ? 0 : 1;
      unit.facing = (byte)(line.charAt(12) - 48);
      unit.animFrame = (byte)(unit.facing == 0 ? 1 : 3);
      Icon icon = Actor1.iconOf(unit.actorId);
      unit.heightPx = icon != null ? icon.height : 40;
      unit.homeX = unit.posX = offsetX + cellWidth * Integer.parseInt(fields[6 + count]) + (cellWidth >> 1) + 8;
      unit.homeY = unit.posY = offsetY + cellHeight * Integer.parseInt(fields[7 + count]) + (cellHeight >> 1) + (unit.heightPx + 1) / 2;
      return unit;
   }

   // the unit with this id, else the last one
   private static Actor1 findUnit(int id) {
      Actor1 unit = null;
      for (int index = 0; index < units.size(); ++index) {
         unit = (Actor1)units.elementAt(index);
         if (unit.actorType == id) {
            break;
         }
      }
      return unit;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("z");
   }

   public static void staticSuperCleaningRoutine() {
      units = null;
   }
}
