package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class LoginScreen implements Component {
   public static int state;
   public Image island;
   public Image cloud;
   public Image freeImage;
   public Image cursor;
   public Image back;
   public Image word;
   public Image light;
   public Image logo;
   public Image menu;
   public Image regist;
   public Image quickEnter;
   public Image cshype;
   // x,y pairs of the characters shown on screen
   public int[] positions = new int[6];
   public boolean[] movingUp;
   public boolean registered = false;
   public static int loginMenuIndex;
   public Actor[] actors;
   public int actorCount;
   public String charName;
   public String charsetScript;
   public boolean created;
   public String version;
   public int scrollTicks;
   public int animTicks;
   public int animLength;
   public boolean scrollForward;
   public int selected;
   public int shownIndex;
   public int upperY = Game.screenHeight / 2;
   public int lowerY = 3 * Game.screenHeight / 4;
   public int loginMenuIndexB;
   public static int genderSelection;
   public static boolean loginOK;
   public Random random;
   public static int randomServerIndex;
   public static String randomIP;
   public int cloudOffset2;
   public int cloudOffset;
   public int floatIndex;

   static {
      MultiME.classLoaded("");
      genderSelection = 1;
   }

   public LoginScreen() {
      String[] labels = new String[]{"", "", "", ""};
      this.loginMenuIndexB = 0;
      this.random = new Random();
      if (this.version == null) {
         String versionString;
         int dot = (versionString = Game.getVersionString((String)null)).indexOf(".");
         this.version = versionString.substring(0, dot);
      }

      this.island = Game.loadImage("cgIsland");
      this.cloud = Game.loadImage("cgCloud");
      this.freeImage = Game.loadImage("cgFree");
      this.menu = Game.loadImage("coverMenu");
      this.regist = Game.loadImage("regist");
      this.quickEnter = Game.loadImage("quickEnter");
      this.cursor = Game.loadImage("");
      this.back = Game.loadImage("cgBack");
      this.light = Game.loadImage("cgLight");
      this.word = Game.loadImage("cgWord");
      this.logo = Game.loadImage("cgLogo");
      this.positions = new int[6];
      this.movingUp = new boolean[3];
      Game.screenWidth = 240;
      Game.screenHeight = 320;
      this.movingUp[1] = true;
      this.cshype = Game.loadImage("cloud");
      String userName;
      if ((userName = (String)Game.settings.get("", Game.frameCounter)) != null && userName.charAt(0) != '\u001f') {
         this.registered = true;
      }

      if (!this.registered) {
         this.loadScriptStuff2();
      }

      this.actors = new Actor[3];
      state = 0;
      loginMenuIndex = 0;
   }

   public final int handleKey(int key) {
      if (key == -1000) {
         return -1000;
      }
      int action = key == -1000 ? -1000 : Game.mapKeyCode(key);
      if (state == 0) {
         if (action != 2 && action != 1) {
            if (action != 5 && action != 6) {
               if (action == 8 || key == -6) {
                  if (loginMenuIndex == 0) {
                     Game.proxyHost = null;
                     this.showConnectionInfo();
                  } else if (loginMenuIndex == 1) {
                     Game.proxyHost = null;
                     String text = "";
                     String name = (String)Game.settings.get("", Game.frameCounter);
                     String password = (String)Game.settings.get("", Game.frameCounter);
                     String message;
                     if (name != null && name.charAt(0) != '\u001f') {
                        message = new StringBuffer().append(text).append("").append(name).append("").append(password).toString();
                     } else {
                        message = new StringBuffer().append(text).append("").toString();
                     }

                     String command = new StringBuffer().append(message).append("").toString();
                     Game.messageQueue.addElement(command);
                  } else if (loginMenuIndex == 2) {
                     byte[] data;
                     Game.unmixBytes(data = Game.readResource(""), (byte)(data.length & 255));

                     try {
                        String text = new String(data, "UTF-8");
                        Game.sceneController.show(new StringBuffer().append("").append(text).toString());
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else if (loginMenuIndex == 3) {
                     String text = new StringBuffer().append("").append(Game.loginStage).append(")(x:\u001b<setting)>\u001b0\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528").toString();
                     String[] options = new String[]{"", "", "", "", ""};

                     for(int index = 0; index < options.length; ++index) {
                        text = new StringBuffer().append(text).append("|[").append(index).append("").append(options[index]).toString();
                     }

                     Game.sceneController.show(text);
                  } else if (loginMenuIndex == 4) {
                     new ExitPrompt();
                  }
               }
            } else {
               ++loginMenuIndex;
               if (loginMenuIndex > 4) {
                  loginMenuIndex = 0;
               }
            }
         } else {
            --loginMenuIndex;
            if (loginMenuIndex < 0) {
               loginMenuIndex = 4;
            }
         }
      } else if (state == 60) {
         if (action != 2 && action != 5 && action != 1 && action != 6) {
            if (key != -6 && action != 8) {
               if (key == -7 && this.charsetScript != null) {
                  this.loadScript(this.charsetScript);
               }
            } else {
               String.valueOf(this.actors[this.selected].iconId);
               if (this.created) {
                  Game.handleCommand(new StringBuffer().append("").append(1 + this.selected).toString());
                  state = 0;
                  Game.toastTimer = 60;
               } else {
                  Game.handleCommand("");
               }
            }
         } else {
            this.selected ^= 1;
         }
      } else if (state == 80) {
         if (action == 2) {
            if (this.scrollTicks == 0) {
               --this.selected;
               this.scrollTicks = 9;
               this.scrollForward = false;
               if (this.selected < 0) {
                  this.selected = this.actorCount - 1;
               }
            }
         } else if (action == 5) {
            if (this.scrollTicks == 0) {
               ++this.selected;
               this.scrollTicks = 9;
               this.scrollForward = true;
               if (this.selected >= this.actorCount) {
                  this.selected = 0;
               }
            }
         } else if (key != -6 && action != 8) {
            if (key == -7) {
               Game.lastCommand = "";
               Game.pendingCount = 0;
               state = 0;
               this.charsetScript = null;
            }
         } else if (this.actors[this.selected] != null && !"".equals(this.actors[this.selected].names[0])) {
            state = 80;
            this.choiceResetItemsPositionNoSubMenu();
            Game.messageQueue.addElement(new StringBuffer().append("<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar").append(this.selected + 1).append("").append(this.selected + 1).append("").toString());
         } else {
            this.resetEntries();
         }
      } else if (state == 100) {
         if (action != 2 && action != 5 && action != 1 && action != 6) {
            if (key != -6 && action != 8) {
               if (key == -7) {
                  Game.handleCommand("");
               }
            } else if (this.selected == 0) {
               genderSelection = 1;
               Game.sendLogin();
               Game.instance.overlay.startPhaseFlagged(1, false);
            } else if (this.selected == 1) {
               genderSelection = 2;
               Game.sendLogin();
               Game.instance.overlay.startPhaseFlagged(1, false);
            }
         } else {
            this.selected ^= 1;
         }
      }

      return -1000;
   }

   public final int[] handlePointer(int[] point) {
      if (point != null) {
         if (state == 0) {
            if (Game.hitTest(point, 140, 200, 80, 305)) {
               loginMenuIndex = (point[1] - 200) / 21;
               if (loginMenuIndex > 4) {
                  loginMenuIndex = 4;
               }

               if (this.loginMenuIndexB != loginMenuIndex) {
                  this.loginMenuIndexB = loginMenuIndex;
               } else {
                  this.handleKey(-6);
               }
            }

            return null;
         }

         if (Game.isHitMenu(point)) {
            this.handleKey(-6);
         } else if (Game.isHitBack(point)) {
            this.handleKey(-7);
         }

         return null;
      }

      if (Game.lastPointerPos != null) {
         if (state == 0 && Game.hitTest(Game.lastPointerPos, 3, 180, 82, 315) && Game.holdTicks > 7 && Game.sceneController.menuStack.size() == 0) {
            this.handleKey(-6);
            Game.lastPointerPos = null;
            Game.holdTicks = 0;
         }

         return null;
      }

      return point;
   }

   public final byte processMessages(Vector messages) {
      int index = 0;

      while(index < messages.size()) {
         Object message = messages.elementAt(index);
         byte result = 0;
         if (!message.getClass().isArray()) {
            result = this.handleMessage((String)message);
         }

         if (result != 0) {
            if (messages.size() > index) {
               messages.removeElementAt(index);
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

   private byte handleMessage(String message) {
      if (message.startsWith("<logon")) {
         int separator;
         if ((separator = message.indexOf(30)) == -1) {
            state = 0;
         } else {
            String name = message.substring(6, separator);
            String password = message.substring(separator + 1);
            if (name.length() != 0 && password.length() != 0) {
               Game.sessionSettings.put("", name);
               Game.sessionSettings.put("", password);
               loginOK = true;
               Game.messageQueue.addElement("<getua>0");
               Game.toastTimer = 60;
            } else {
               state = 0;
            }
         }

         return 1;
      }
      if (message.startsWith("<r>charset")) {
         this.loadScript(message);
         Game.toastTimer = -1;
         return 1;
      }
      if (message.startsWith("<r>cnt")) {
         Game.toastTimer = -1;
         return 1;
      }
      if (message.startsWith("<r>finish_getua")) {
         if (Game.proxyHost != null) {
            this.loadLine((String)Game.settings.get("borough", Game.frameCounter), Game.proxyHost);
         } else if (loginOK) {
            String borough = (String)Game.settings.get("borough", Game.frameCounter);
            Game.messageQueue.addElement(borough);
         } else {
            this.loadLine((String)Game.settings.get("borough", Game.frameCounter), (String)null);
            Game.handleCommand(new StringBuffer().append("\u001bselectLine").append(randomServerIndex + 1).toString());
         }

         return 1;
      }
      if (message.startsWith("<r>create")) {
         this.resetEntries();
         Game.toastTimer = -1;
         if (message.indexOf("") > 0) {
            this.created = true;
         }

         return 1;
      }
      if (message.startsWith("<name")) {
         if (message.length() > 5) {
            this.charName = message.substring(5);
            Game.handleCommand(new StringBuffer().append("<create>").append(this.selected + 1).append(":").append(this.charName).toString());
            state = 60;
            this.loadScriptStuff2();
            Game.toastTimer = 60;
            Game.instance.overlay.startPhaseFlagged(1, false);
         } else {
            this.resetEntries();
         }

         return 1;
      }
      if (message.startsWith("sendData1")) {
         Game.sendLogin();
         return 1;
      }
      if (message.startsWith("sendData2")) {
         Game.sendLogin();
         return 1;
      }
      if (message.startsWith("back")) {
         state = 0;
         return 1;
      }
      if (message.startsWith("setted")) {
         loginOK = false;
         String name = (String)Game.settings.get("", 0);
         String password = (String)Game.settings.get("", 0);
         if (name != null && password != null) {
            Game.proxyHost = (String)Game.settings.get("cityID", Game.frameCounter);
            randomIP = (String)Game.settings.get("server", Game.frameCounter);
            randomServerIndex = Integer.parseInt((String)Game.settings.get("line", Game.frameCounter));
            Game.messageQueue.addElement(new StringBuffer().append("<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684").append(randomIP).append(randomServerIndex).append("").toString());
         } else {
            Game.sceneController.active = false;
            Game.sceneController.menuStack.removeAllElements();
            Game.sceneController.push("");
            ListMenu2 firstMenu;
            (firstMenu = (ListMenu2)Game.sceneController.menuStack.firstElement()).content = null;
            ItemParser.parse((String)null);
            Game.toastTimer = 1;
            Game.countdown = 200;
         }

         return 1;
      }
      if (message.startsWith("selectLine")) {
         randomServerIndex = Integer.parseInt(message.substring(10));
         char lineChar;
         if (randomServerIndex > 10) {
            lineChar = (char)(97 + randomServerIndex - 10);
         } else {
            lineChar = (char)(48 + randomServerIndex);
         }

         char[] chars;
         (chars = Game.proxyHost.toCharArray())[3] = lineChar;
         Game.proxyHost = new String(chars);
         String name = (String)Game.settings.get("", 0);
         String password = (String)Game.settings.get("", 0);
         if (!loginOK && (name == null || password == null)) {
            this.resetEntries();
            state = 100;
         } else {
            Game.sendLogin();
         }

         return 1;
      }
      if (message.startsWith("updateLine")) {
         ItemParser.parse((String)null);
         Game.toastTimer = 1;
      } else if (message.startsWith("selectChar")) {
         Game.handleCommand(new StringBuffer().append("").append(message.substring(10)).toString());
         Game.instance.overlay.startPhaseFlagged(1, false);
      }

      return 0;
   }

   private void showConnectionInfo() {
      StringBuffer buffer = new StringBuffer("");
      if (this.registered) {
         buffer.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3");
         buffer.append(Game.settings.get("", Game.frameCounter));
         buffer.append("");
         buffer.append(Game.settings.get("", Game.frameCounter));
         buffer.append("");
      }

      buffer.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
      String[] connectionNames = new String[]{"", "", "", ""};
      if (Game.loginStage < 0 || Game.loginStage > 3) {
         Game.loginStage = 2;
      }

      buffer.append(connectionNames[Game.loginStage]);
      buffer.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
      Game.messageQueue.addElement(buffer.toString());
   }

   private void resetEntries() {
      this.actors = new Actor[3];
      int[] firstParts = new int[]{};
      int[] secondParts = new int[]{};
      this.actors[0] = createEntry("", 19, firstParts);
      this.actors[1] = createEntry("", 18, secondParts);
      this.selected = 0;
      state = 60;
      this.loadScriptStuff2();
   }

   private void loadScript(String script) {
      this.charsetScript = script;
      this.actors = new Actor[3];
      int count = 0;
      String[] entries = Utils.split(script.substring(12), "|");

      for(int index = 0; index < entries.length; ++index) {
         int bracket = entries[index].indexOf(93);
         String slotKey = entries[index].substring(1, bracket);
         entries[index] = entries[index].substring(bracket + 1);
         int colon = entries[index].indexOf(58);
         String name = entries[index].substring(colon + 1);
         int[] parts = parseIntList(entries[index].substring(0, colon));
         this.actors[count] = createEntry(name, parts[0], parts);
         this.actors[count].slotKey = slotKey;
         ++count;
      }

      this.actorCount = 3;
      this.selected = 0;
      state = 80;
      this.shownIndex = 0;
      this.choiceResetItemsPositionNoSubMenu();
   }

   private static int[] parseIntList(String text) {
      String[] items;
      int[] values = new int[Integer.parseInt((items = Utils.split(text, ","))[0])];

      for(int index = 0; index < values.length; ++index) {
         if (items[index + 1] != null && items[index + 1].length() != 0) {
            values[index] = Integer.parseInt(items[index + 1]);
         }
      }

      return values;
   }

   private static Actor createEntry(String name, int iconId, int[] parts) {
      Actor actor;
      (actor = new Actor()).preview = true;
      actor.load(name, 1);
      actor.iconId = (short)iconId;
      if (parts != null) {
         actor.parts = parts;
      }

      actor.mode = 1;
      if (actor.flags < 0 || actor.flags > 4096) {
         actor.flags &= 4095;
      }

      return actor;
   }

   public final void paint(Graphics g) {
      if (Game.sceneController.menuStack.size() > 0 && state != 80) {
         g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         this.drawBackground(g);
         this.drawIsland(g);
         Game.instance.drawWindow(g, "", 0, 0, Game.screenWidth, Game.screenHeight);
         return;
      }

      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      if (state == 0) {
         this.drawBackground(g);
         this.drawLogo(g, 18, 0);
         this.drawIsland(g);
         g.drawImage(this.freeImage, 0, Game.screenHeight - 5, 36);
         g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         g.drawImage(this.cursor, 180, 192 + loginMenuIndex * 21, 17);
         if (this.registered) {
            g.drawImage(this.quickEnter, 180, 200, 17);
         } else {
            g.drawImage(this.regist, 180, 200, 17);
         }

         g.drawImage(this.menu, 180, 221, 17);
         Game.drawOutlinedText(g, new StringBuffer().append("").append(this.version).toString(), Game.screenWidth - 3, 3, 24);
         return;
      }

      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      this.drawBackground(g);
      this.drawIsland(g);
      if (state != 60 && state != 110) {
         if (state == 80) {
            int top = Game.screenHeight / 2 - Game.screenHeight * 3 / 10;
            int serverWidth = Game.font.stringWidth(new StringBuffer().append("").append(randomIP).append(randomServerIndex).append("").toString());
            int hintWidth = Game.font.stringWidth("");
            int boxWidth = serverWidth > hintWidth ? serverWidth : hintWidth;
            Game.instance.drawTouchButton(g, (Game.screenWidth - boxWidth - 10) / 2, top - 25, boxWidth + 10, 10 + 2 * Game.fontHeight);
            Game.drawText(g, Game.screenWidth / 2, top - 20, new StringBuffer().append("").append(randomIP).append(randomServerIndex).append("").toString(), 16777215, 17);
            Game.drawText(g, Game.screenWidth / 2, top - 20 + Game.fontHeight, "", 16777215, 17);
            if (this.scrollTicks > 0) {
               if (this.scrollForward) {
                  this.drawMovingCharacter(g, wrapIndex(0 + this.shownIndex, 3), 3, 3, -20, true);
                  this.drawMovingCharacter(g, wrapIndex(1 + this.shownIndex, 3), 3, 3, -20, true);
                  this.drawMovingCharacter(g, wrapIndex(2 + this.shownIndex, 3), 3, -6, -20, false);
               } else {
                  this.drawMovingCharacter(g, wrapIndex(2 + this.shownIndex, 3), 3, -3, -20, true);
                  this.drawMovingCharacter(g, wrapIndex(0 + this.shownIndex, 3), 3, -3, -20, true);
                  this.drawMovingCharacter(g, wrapIndex(1 + this.shownIndex, 3), 3, 6, -20, false);
               }

               --this.scrollTicks;
               if (this.scrollTicks == 0) {
                  this.choiceResetItemsPositionNoSubMenu();
                  this.shownIndex = this.selected;
                  Icon icon;
                  if (this.actors[0] != null && (icon = Actor.getIcon(this.actors[0].iconId)) != null) {
                     this.animLength = icon.frames[20].length;
                     this.animTicks = this.animLength;
                  }
               }
            } else {
               this.drawCharacter(g, wrapIndex(1 + this.selected, 3), 3, 3, 1, Game.screenHeight / 2 - 27, Game.screenHeight / 2 - 32, 4, false);
               this.drawCharacter(g, wrapIndex(2 + this.selected, 3), 3, 3, 1, Game.screenHeight / 2 - 27, Game.screenHeight / 2 - 32, 4, false);
               this.drawCharacter(g, wrapIndex(0 + this.selected, 3), 20, 3, 1, Game.screenHeight / 2 + 17, Game.screenHeight / 2 + 12, 4, true);
            }

            Game.instance.drawSoftKeys(g, "", "", false);
            return;
         }

         if (state == 100) {
            int top = Game.screenHeight / 2 - Game.screenHeight * 3 / 10;
            String title = new StringBuffer().append("").append(randomIP).append(randomServerIndex).append("").toString();
            int titleWidth = Game.font.stringWidth(title);
            Game.instance.drawTouchButton(g, (Game.screenWidth - titleWidth - 10) / 2, top - 25, titleWidth + 10, 30);
            Game.drawText(g, Game.screenWidth / 2, top - 22, title, 16777215, 17);
            if (this.selected == 0) {
               this.drawCharacter(g, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, false);
               this.drawCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
            } else {
               this.drawCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
               this.drawCharacter(g, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, true);
            }

            Game.instance.drawSoftKeys(g, "", "", false);
         }
      } else {
         int top = Game.screenHeight / 2 - Game.screenHeight * 3 / 10;
         int hintWidth = Game.font.stringWidth("\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ");
         Game.instance.drawTouchButton(g, (Game.screenWidth - hintWidth - 10) / 2, top - 25, hintWidth + 10, 30);
         Game.drawText(g, Game.screenWidth / 2, top - 22, "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ", 16777215, 17);
         if (this.selected == 0) {
            this.drawCharacter(g, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, false);
            this.drawCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
         } else {
            this.drawCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
            this.drawCharacter(g, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, true);
         }

         if (this.charsetScript == null) {
            Game.instance.drawSoftKeys(g, "", (String)null, false);
            return;
         }

         Game.instance.drawSoftKeys(g, "", "", false);
      }
   }

   private void drawCharacter(Graphics g, int charIdx, int frameA, int frameB, int speed, int topY, int bottomY, int waveDiv, boolean drawNameOverOrder) {
      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      if (this.positions[charIdx * 2 + 1] < bottomY) {
         this.movingUp[charIdx - 0] = false;
      } else if (this.positions[charIdx * 2 + 1] > topY) {
         this.movingUp[charIdx - 0] = true;
      }

      if (this.movingUp[charIdx - 0]) {
         this.positions[charIdx * 2 + 1] -= speed;
      } else {
         this.positions[charIdx * 2 + 1] += speed;
      }

      int jitter = 0;
      if (Game.frameCounter % waveDiv == 0) {
         jitter = this.random.nextInt() % 2;
      }

      int slot = charIdx - 0;
      Icon icon = null;
      if (this.actors[slot] != null && this.actors[slot].iconId != -1) {
         icon = Actor.getIcon(this.actors[slot].iconId);
      }

      int boxHeight = 76;
      if (drawNameOverOrder) {
         int boxWidth = 10 + this.cshype.getWidth();
         if (icon != null) {
            boxHeight = icon.height + 10 + Game.fontHeight;
         }

         Utils.drawBox(g, Game.boxImage, this.positions[charIdx * 2] - this.cshype.getWidth() / 2, this.positions[charIdx * 2 + 1] - (26 + Game.fontHeight) - (boxHeight - 76), boxWidth, boxHeight);
      }

      if (this.animTicks > 0 && drawNameOverOrder) {
         this.drawSprite(g, icon, frameA, this.positions[charIdx * 2] + jitter, this.positions[charIdx * 2 + 1], charIdx, this.animLength - this.animTicks);
      } else {
         this.drawSprite(g, icon, frameB, this.positions[charIdx * 2] + jitter, this.positions[charIdx * 2 + 1], charIdx, Game.frameCounter);
      }

      if (drawNameOverOrder) {
         if (this.actors[slot] != null) {
            --this.animTicks;
            if (this.animTicks == -20 && icon != null) {
               this.animLength = icon.frames[frameA].length;
               this.animTicks = this.animLength;
            }

            Game.drawOutlinedText(g, this.actors[slot].names[0], this.positions[charIdx * 2] + jitter + 5, this.positions[charIdx * 2 + 1] - 45 - (boxHeight - 76), 17);
            return;
         }

         Game.drawOutlinedText(g, "", this.positions[charIdx * 2] + jitter + 5, this.positions[charIdx * 2 + 1] - 30, 17);
      }
   }

   private void drawMovingCharacter(Graphics g, int charIdx, int frameA, int speed, int divisor, boolean topQuarter) {
      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      this.positions[charIdx * 2] += speed;
      int d = this.positions[charIdx * 2] - Game.screenWidth / 2;
      if (topQuarter) {
         this.positions[charIdx * 2 + 1] = d * d / divisor + Game.screenHeight / 2 + 15;
      } else {
         this.positions[charIdx * 2 + 1] = -(d * d) / divisor + Game.screenHeight / 2 - 75;
      }

      int slot = charIdx - 0;
      Icon icon = null;
      if (this.actors[slot] != null && this.actors[slot].iconId != -1) {
         icon = Actor.getIcon(this.actors[slot].iconId);
      }

      this.drawSprite(g, icon, frameA, this.positions[charIdx * 2], this.positions[charIdx * 2 + 1], charIdx, Game.frameCounter);
   }

   private void drawSprite(Graphics g, Icon ds, int dsFrame, int dsX, int dsY, int slot, int tick) {
      g.drawImage(this.cshype, dsX, dsY, 17);
      if (ds != null) {
         ds.draw(g, this.actors[slot - 0].parts, dsX + 5, dsY + 10, dsFrame, tick);
      }
   }

   private static int wrapIndex(int idx, int maxCount) {
      if (idx > 0 + maxCount - 1) {
         idx -= maxCount;
      }

      return idx;
   }

   private void choiceResetItemsPositionNoSubMenu() {
      this.positions[wrapIndex(1 + this.selected, 3) * 2] = Game.screenWidth / 2 - 30;
      this.positions[wrapIndex(1 + this.selected, 3) * 2 + 1] = Game.screenHeight / 2 - 30;
      this.positions[wrapIndex(0 + this.selected, 3) * 2] = Game.screenWidth / 2;
      this.positions[wrapIndex(0 + this.selected, 3) * 2 + 1] = Game.screenHeight / 2 + 15;
      this.positions[wrapIndex(2 + this.selected, 3) * 2] = Game.screenWidth / 2 + 30;
      this.positions[wrapIndex(2 + this.selected, 3) * 2 + 1] = Game.screenHeight / 2 - 30;
   }

   private void loadScriptStuff2() {
      this.positions[2] = Game.screenWidth / 2;
      this.positions[3] = this.upperY;
      this.positions[0] = Game.screenWidth / 2;
      this.positions[1] = this.lowerY;
   }

   private void loadLine(String borough, String lineCode) {
      if (lineCode == null) {
         this.pickRandomLine(borough);
         return;
      }

      String spec;
      int start = (spec = this.findLine(borough, lineCode)).indexOf("(line:");
      ListMenu2.lineSpec = spec.substring(start + 6, spec.indexOf(")", start));
      String[] segments = Utils.split(spec, "|[");
      String prefix = lineCode.substring(0, 3);
      int lineIndex = 1;

      for(int index = 0; index < segments.length; ++index) {
         if (segments[index].substring(1).startsWith(prefix)) {
            lineIndex = index;
            break;
         }
      }

      if (!segments[0].startsWith("|[")) {
         --lineIndex;
      }

      ListMenu2.lineCodes = Utils.split(ListMenu2.lineSpec, ",")[lineIndex];
      ListMenu2.showLineMenu((int[])null);
   }

   private String findLine(String text, String lineCode) {
      if (text.indexOf(lineCode.substring(0, 3)) > 0) {
         return text;
      }

      String[] keys = extractBracketed(text);

      for(int index = 0; index < keys.length; ++index) {
         String found;
         if ((found = this.findLine((String)Game.settings.get(keys[index], 0), lineCode)) != null) {
            return found;
         }
      }

      return text;
   }

   private static String[] extractBracketed(String text) {
      Vector items = new Vector();
      int open;
      int close;

      for(int from = 0; (open = text.indexOf("", from)) >= 0 && (close = text.indexOf("]", open)) >= 0; from = close + 1) {
         items.addElement(text.substring(open + 1, close));
      }

      String[] result = new String[items.size()];
      items.copyInto(result);
      return result;
   }

   private void pickRandomLine(String text) {
      String weights = extractBetween(text, "");
      int lineIndex = this.pickWeightedIndex(weights);
      weights.length();
      String segment = pickSegment(text, lineIndex);
      if (segment.startsWith("")) {
         String key = segment.substring(1, segment.indexOf(93));
         this.pickRandomLine((String)Game.settings.get(key, 0));
         return;
      }

      int bracket = segment.indexOf(93);
      randomIP = segment.substring(bracket + 1);
      Game.proxyHost = segment.substring(1, bracket);
      int lineCount = Utils.split(extractBetween(text, "(line:"), ",")[lineIndex].length();
      randomServerIndex = Math.abs(this.random.nextInt() % lineCount);
   }

   private static String extractBetween(String text, String marker) {
      int start = text.indexOf(marker);
      int end = text.indexOf(")", start);
      if (start >= 0 && end > start + marker.length()) {
         return text.substring(start + marker.length(), end);
      }

      return null;
   }

   private static String pickSegment(String text, int index) {
      String[] segments;
      if ((segments = Utils.split(text.substring(text.indexOf(">") + 1), "|["))[0].indexOf(93) > 0) {
         return segments[index];
      }

      return segments[index + 1];
   }

   private int pickWeightedIndex(String weights) {
      if (weights != null) {
         int total = 0;

         for(int index = 0; index < weights.length(); ++index) {
            total += weights.charAt(index) - 48;
         }

         if (total == 0) {
            int length = weights.length();
            return Math.abs(this.random.nextInt() % length);
         }

         int target = Math.abs(this.random.nextInt() % total);
         int sum = 0;

         for(int index = 0; index < weights.length(); ++index) {
            if ((sum += weights.charAt(index) - 48) > target) {
               return index;
            }
         }
      }

      return 0;
   }

   private void drawIsland(Graphics g) {
      if (this.floatIndex > 24) {
         this.floatIndex = 0;
      } else {
         ++this.floatIndex;
      }

      if (this.floatIndex < 12) {
         g.drawImage(this.island, 10, 95 + this.floatIndex, 0);
      } else {
         g.drawImage(this.island, 10, 119 - this.floatIndex, 0);
      }
   }

   private void drawBackground(Graphics g) {
      g.drawImage(this.back, 0, 0, 0);
      g.drawImage(this.cloud, this.cloudOffset, Game.screenHeight - 5, 40);
      g.drawImage(this.cloud, this.cloudOffset, Game.screenHeight - 5, 36);
      this.cloudOffset -= 5;
      if (this.cloudOffset < Game.screenWidth - this.cloud.getWidth()) {
         this.cloudOffset = Game.screenWidth;
      }
   }

   private void drawLogo(Graphics g, int x, int y) {
      g.drawImage(this.word, x + 8, y + 53, 0);
      if (x + this.cloudOffset2 < 170) {
         g.drawImage(this.light, x + this.cloudOffset2, y + 50, 0);
      }

      g.drawImage(this.logo, x, y, 0);
      this.cloudOffset2 += 15;
      if (x + this.cloudOffset2 > 280) {
         this.cloudOffset2 = 0;
      }
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("");
      genderSelection = 1;
   }

   public static void staticSuperCleaningRoutine() {
      state = 0;
      loginMenuIndex = 0;
      genderSelection = 0;
      loginOK = false;
      randomServerIndex = 0;
      randomIP = null;
   }
}
