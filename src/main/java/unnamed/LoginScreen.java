/*
 * Runs the game's start screen as a state machine kept in the static `state` field: 0 is the
 * five-entry start menu, 60 a two-slot new-character choice, 80 a three-slot character carousel,
 * and 100 a two-slot choice made before login. handleKey and handlePointer move the selection and
 * send command strings through GameCore2.messageQueue or GameCore2.handleCommand. Replies come
 * back through processMessages, which passes each string to handleMessage; that method changes
 * state, loads the character list or picks a server line. paint reads the same `state`,
 * `selected`, `actors` and animation counters every frame and moves the `positions` array. The
 * line helpers parse a stored "borough" string, using its (level:...) weights and (line:...) lists
 * to set GameCore2.proxyHost, randomIP and randomServerIndex.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Screen component driven by GameCore2, which supplies key codes, pointer points, message vectors
 * and the Graphics to paint on.
 */
public final class LoginScreen implements Component {
   /**
    * Screen mode: 0 start menu, 60 new-character choice, 80 carousel, 100 pre-login choice; paint
    * also groups 110 with 60. It is static, so it outlives instances and is reset by
    * staticSuperCleaningRoutine.
    */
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
   /**
    * Per-slot bob direction used by drawCharacter; it flips only when a slot passes its top or
    * bottom bound.
    */
   public boolean[] movingUp;
   public boolean registered = false;
   /**
    * Start-menu row, 0 to 4, wrapping at both ends.
    */
   public static int loginMenuIndex;
   /**
    * Up to three character slots; null slots are drawn as empty.
    */
   public Actor1[] actors;
   /**
    * Set to 3 by loadScript whatever the entry count, so the carousel always cycles over three
    * slots and can land on a null one.
    */
   public int actorCount;
   public String charName;
   /**
    * Last "<r>charset" reply, kept so the right soft key in state 60 can rebuild the carousel;
    * null means there is nothing to return to.
    */
   public String charsetScript;
   public boolean created;
   public String version;
   /**
    * Frames left in a carousel slide; each step sets 9, and left/right input is ignored until it
    * reaches 0.
    */
   public int scrollTicks;
   /**
    * Counts down through the featured sprite's action and on past 0 to -20, where drawCharacter
    * restarts it from animLength, leaving about 20 idle frames between plays.
    */
   public int animTicks;
   public int animLength;
   /**
    * Direction of the running slide; it picks which slots move along which arc in paint.
    */
   public boolean scrollForward;
   /**
    * Index into actors; in states 60 and 100 it only toggles between 0 and 1.
    */
   public int selected;
   /**
    * Carousel base slot used while sliding; set to selected once the slide ends.
    */
   public int shownIndex;
   /**
    * Both Y values are computed from screenHeight when the field initialisers run, which is before
    * the constructor sets the 240x320 size.
    */
   public int upperY = GameCore2.screenHeight / 2;
   public int lowerY = 3 * GameCore2.screenHeight / 4;
   /**
    * Row hit by the previous tap; a second tap on the same row activates it.
    */
   public int loginMenuIndexB;
   /**
    * 1 or 2, set in state 100 just before sendLogin.
    */
   public static int genderSelection;
   /**
    * Set when a "<logon" reply carries a non-empty name and password; it makes "<r>finish_getua"
    * forward the borough setting instead of picking a random line.
    */
   public static boolean loginOK;
   public Random random;
   /**
    * Line index within the chosen server; paint shows it after randomIP, and "selectLine" writes
    * it into proxyHost.
    */
   public static int randomServerIndex;
   public static String randomIP;
   /**
    * X offset of the light sweep over the logo; it grows by 15 each frame.
    */
   public int cloudOffset2;
   public int cloudOffset;
   /**
    * Island bob phase, cycling 0 to 25.
    */
   public int floatIndex;

   static {
      MultiME.classLoaded("");
      genderSelection = 1;
   }

   /**
    * Loads the artwork, fixes the screen size, reads the stored user name and sets up the first
    * layout.
    */
   public LoginScreen() {
      String[] labels = new String[]{"", "", "", ""};
      this.loginMenuIndexB = 0;
      this.random = new Random();
      // Keeps only the text before the first "." of the version string, for example "3.12" becomes
      // "3"; the string must contain a dot.
      if (this.version == null) {
         String versionString;
         int dot = (versionString = GameCore2.getVersionString((String)null)).indexOf(".");
         this.version = versionString.substring(0, dot);
      }

      this.island = GameCore2.loadImage("cgIsland");
      this.cloud = GameCore2.loadImage("cgCloud");
      this.freeImage = GameCore2.loadImage("cgFree");
      this.menu = GameCore2.loadImage("coverMenu");
      this.regist = GameCore2.loadImage("regist");
      this.quickEnter = GameCore2.loadImage("quickEnter");
      this.cursor = GameCore2.loadImage("");
      this.back = GameCore2.loadImage("cgBack");
      this.light = GameCore2.loadImage("cgLight");
      this.word = GameCore2.loadImage("cgWord");
      this.logo = GameCore2.loadImage("cgLogo");
      this.positions = new int[6];
      this.movingUp = new boolean[3];
      // Hit rectangles in handlePointer and the coordinates in paint assume this 240x320 size.
      GameCore2.screenWidth = 240;
      GameCore2.screenHeight = 320;
      // Slot 1 starts moving up while slot 0 starts moving down, so the two characters bob out of
      // step.
      this.movingUp[1] = true;
      this.cshype = GameCore2.loadImage("cloud");
      String userName;
      // charAt(0) requires a non-empty stored name.
      if ((userName = (String)GameCore2.settings.get("usr", GameCore2.frameCounter)) != null && userName.charAt(0) != '\u001f') {
         this.registered = true;
      }

      // Unregistered users get the stacked two-slot layout straight away.
      if (!this.registered) {
         this.loadScriptStuff2();
      }

      this.actors = new Actor1[3];
      state = 0;
      loginMenuIndex = 0;
   }

   /**
    * Always returns -1000, meaning the key was used. In state 0, actions 1/2 step the row back and
    * 5/6 step it forward with wrap (0 back becomes 4, 4 forward becomes 0). Action 8 or the raw
    * key -6 runs the row.
    */
   public final int handleKey(int key) {
      if (key == -1000) {
         return -1000;
      }
      int action = key == -1000 ? -1000 : GameCore2.mapKeyCode(key);
      if (state == 0) {
         if (action != 2 && action != 1) {
            if (action != 5 && action != 6) {
               if (action == 8 || key == -6) {
                  // Row 0 clears any chosen proxy line and shows the current account and
                  // connection mode.
                  if (loginMenuIndex == 0) {
                     GameCore2.proxyHost = null;
                     this.showConnectionInfo();
                  } else if (loginMenuIndex == 1) {
                     GameCore2.proxyHost = null;
                     String text = "<input2(x:\u001b<logon)(t:\u7528\u6237\u767b\u5f55)>\u7528\u6237\u540d";
                     String name = (String)GameCore2.settings.get("usr", GameCore2.frameCounter);
                     String password = (String)GameCore2.settings.get("pwd", GameCore2.frameCounter);
                     String message;
                     if (name != null && name.charAt(0) != '\u001f') {
                        message = new StringBuffer().append(text).append("\u001d").append(name).append("\u001e\u5bc6\u7801\u001d").append(password).toString();
                     } else {
                        message = new StringBuffer().append(text).append("\u001e\u5bc6\u7801").toString();
                     }

                     String command = new StringBuffer().append(message).append("").toString();
                     GameCore2.messageQueue.addElement(command);
                  } else if (loginMenuIndex == 2) {
                     byte[] data;
                     // The help resource is unmixed in place with a key taken from the low byte of
                     // its length, for example 300 bytes gives key 44, then decoded as UTF-8.
                     GameCore2.unmixBytes(data = GameCore2.readResource("/t/help.dat"), (byte)(data.length & 255));

                     try {
                        String text = new String(data, "UTF-8");
                        GameCore2.sceneController.show(new StringBuffer().append("").append(text).toString());
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else if (loginMenuIndex == 3) {
                     // sel: preselects the current loginStage in the network menu, and each option
                     // is appended as "|[i]label", for example "|[0]..." for the first.
                     String text = new StringBuffer().append("<menu(b)(sel:").append(GameCore2.loginStage).append(")(x:\u001b<setting)>\u001b0\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528").toString();
                     String[] options = new String[]{"\u4ee3\u7406\u8fde\u63a51", "\u4ee3\u7406\u8fde\u63a52", "\u76f4\u63a5\u8fde\u63a51", "\u76f4\u63a5\u8fde\u63a52", "\u81ea\u52a8\u9009\u62e9"};

                     for(int index = 0; index < options.length; ++index) {
                        text = new StringBuffer().append(text).append("|[").append(index).append("]").append(options[index]).toString();
                     }

                     GameCore2.sceneController.show(text);
                  } else if (loginMenuIndex == 4) {
                     // Row 4 only constructs an ExitPrompt; the object is not kept.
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
         // State 60: any up/down action toggles between slots 0 and 1; confirming either sends the
         // slot number or opens the name input; -7 rebuilds the carousel from the saved script.
         if (action != 2 && action != 5 && action != 1 && action != 6) {
            if (key != -6 && action != 8) {
               if (key == -7 && this.charsetScript != null) {
                  this.loadScript(this.charsetScript);
               }
            } else {
               String.valueOf(this.actors[this.selected].actorId);
               if (this.created) {
                  // After a character was created, it sends "1" or "2" (selected + 1) and returns
                  // to the start menu with a 60-tick toast.
                  GameCore2.handleCommand(new StringBuffer().append("").append(1 + this.selected).toString());
                  state = 0;
                  GameCore2.toastTimer = 60;
               } else {
                  // The reply comes back as "<name..." and is handled in handleMessage.
                  GameCore2.handleCommand("\u001b<input(box)(x:\u001b<name)(8)>\u8bf7\u8f93\u5165\u89d2\u8272\u540d(2~8\u5b57)");
               }
            }
         } else {
            this.selected ^= 1;
         }
      } else if (state == 80) {
         // State 80: left/right step selected with wrap over actorCount, for example 0 stepping
         // back becomes 2, and start a 9-frame slide.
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
               // Right soft key clears the pending command, returns to the start menu and drops
               // the saved script.
               GameCore2.lastCommand = "";
               GameCore2.pendingCount = 0;
               state = 0;
               this.charsetScript = null;
            }
         } else if (this.actors[this.selected] != null && !"".equals(this.actors[this.selected].nameTexts[0])) {
            state = 80;
            this.choiceResetItemsPositionNoSubMenu();
            GameCore2.messageQueue.addElement(new StringBuffer().append("<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar").append(this.selected + 1).append("]\u8fdb\u5165\u89d2\u8272").append(this.selected + 1).append("").toString());
         } else {
            this.resetEntries();
         }
      } else if (state == 100) {
         // State 100: up/down toggles the slot; confirming sets genderSelection to 1 for slot 0 or
         // 2 for slot 1, then logs in and starts overlay phase 1.
         if (action != 2 && action != 5 && action != 1 && action != 6) {
            if (key != -6 && action != 8) {
               if (key == -7) {
                  GameCore2.handleCommand("\u001bback");
               }
            } else if (this.selected == 0) {
               genderSelection = 1;
               GameCore2.sendLogin();
               GameCore2.instance.overlay.startPhaseFlagged(1, false);
            } else if (this.selected == 1) {
               genderSelection = 2;
               GameCore2.sendLogin();
               GameCore2.instance.overlay.startPhaseFlagged(1, false);
            }
         } else {
            this.selected ^= 1;
         }
      }

      return -1000;
   }

   /**
    * Every path returns null. A point in state 0 inside the menu area picks row (y - 200) / 21,
    * clamped to 4, so y = 250 gives row 2. A second tap on the same row runs it.
    */
   public final int[] handlePointer(int[] point) {
      if (point != null) {
         if (state == 0) {
            if (GameCore2.hitTest(point, 140, 200, 80, 305)) {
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

         // Outside the start menu a tap only maps to confirm (-6) or back (-7).
         if (GameCore2.isHitMenu(point)) {
            this.handleKey(-6);
         } else if (GameCore2.isHitBack(point)) {
            this.handleKey(-7);
         }

         return null;
      }

      // With no new point, a hold of more than 7 ticks in the lower-left area of the start menu,
      // while no menu is open, confirms once; clearing the stored point and hold count stops it
      // from repeating.
      if (GameCore2.lastPointerPos != null) {
         if (state == 0 && GameCore2.hitTest(GameCore2.lastPointerPos, 3, 180, 82, 315) && GameCore2.holdTicks > 7 && GameCore2.sceneController.activeMenus.size() == 0) {
            this.handleKey(-6);
            GameCore2.lastPointerPos = null;
            GameCore2.holdTicks = 0;
         }

         return null;
      }

      return point;
   }

   /**
    * Returns 0 or the first negative result. A handled message is removed and the index is not
    * advanced, because the next element shifts into the same slot; array elements are skipped and
    * left in place.
    */
   public final byte processMessages(Vector messages) {
      int index = 0;

      while(index < messages.size()) {
         Object message = messages.elementAt(index);
         byte result = 0;
         if (!message.getClass().isArray()) {
            result = this.handleMessage((String)message);
         }

         if (result != 0) {
            // Removal is skipped if the vector no longer reaches this index.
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

   /**
    * Dispatches on the message prefix. 1 means consumed; 0, which includes "updateLine" and
    * "selectChar" after their work, leaves the message in the vector.
    */
   private byte handleMessage(String message) {
      if (message.startsWith("<logon")) {
         int separator;
         if ((separator = message.indexOf(30)) == -1) {
            state = 0;
         } else {
            String name = message.substring(6, separator);
            String password = message.substring(separator + 1);
            if (name.length() != 0 && password.length() != 0) {
               // Credentials go to sessionSettings; "<getua>0" is then queued.
               GameCore2.sessionSettings.put("usr", name);
               GameCore2.sessionSettings.put("pwd", password);
               loginOK = true;
               GameCore2.messageQueue.addElement("<getua>0");
               GameCore2.toastTimer = 60;
            } else {
               state = 0;
            }
         }

         return 1;
      }
      // Loads the carousel; toastTimer -1 ends the waiting toast.
      if (message.startsWith("<r>charset")) {
         this.loadScript(message);
         GameCore2.toastTimer = -1;
         return 1;
      }
      if (message.startsWith("<r>cnt")) {
         GameCore2.toastTimer = -1;
         return 1;
      }
      // Three routes: a proxyHost left by "setted" opens the line menu for that code; after a
      // logon the raw borough setting is queued; otherwise a random line is picked and issued at
      // once as selectLine with index + 1.
      if (message.startsWith("<r>finish_getua")) {
         if (GameCore2.proxyHost != null) {
            this.loadLine((String)GameCore2.settings.get("borough", GameCore2.frameCounter), GameCore2.proxyHost);
         } else if (loginOK) {
            String borough = (String)GameCore2.settings.get("borough", GameCore2.frameCounter);
            GameCore2.messageQueue.addElement(borough);
         } else {
            this.loadLine((String)GameCore2.settings.get("borough", GameCore2.frameCounter), (String)null);
            GameCore2.handleCommand(new StringBuffer().append("\u001bselectLine").append(randomServerIndex + 1).toString());
         }

         return 1;
      }
      if (message.startsWith("<r>create")) {
         this.resetEntries();
         GameCore2.toastTimer = -1;
         if (message.indexOf("") > 0) {
            this.created = true;
         }

         return 1;
      }
      // Text after "<name" is the character name; for selected 0 and "Ann", this sends
      // "<create>1:Ann" and returns to the two-slot state 60 layout.
      if (message.startsWith("<name")) {
         if (message.length() > 5) {
            this.charName = message.substring(5);
            GameCore2.handleCommand(new StringBuffer().append("<create>").append(this.selected + 1).append(":").append(this.charName).toString());
            state = 60;
            this.loadScriptStuff2();
            GameCore2.toastTimer = 60;
            GameCore2.instance.overlay.startPhaseFlagged(1, false);
         } else {
            this.resetEntries();
         }

         return 1;
      }
      if (message.startsWith("sendData1")) {
         GameCore2.sendLogin();
         return 1;
      }
      if (message.startsWith("sendData2")) {
         GameCore2.sendLogin();
         return 1;
      }
      if (message.startsWith("back")) {
         state = 0;
         return 1;
      }
      // Clears loginOK. When both stored credentials exist, it restores the last cityID, server
      // and line and offers them as a "sendData2" menu; the "line" value must parse as an int.
      if (message.startsWith("setted")) {
         loginOK = false;
         String name = (String)GameCore2.settings.get("usr", 0);
         String password = (String)GameCore2.settings.get("pwd", 0);
         if (name != null && password != null) {
            GameCore2.proxyHost = (String)GameCore2.settings.get("cityID", GameCore2.frameCounter);
            randomIP = (String)GameCore2.settings.get("server", GameCore2.frameCounter);
            randomServerIndex = Integer.parseInt((String)GameCore2.settings.get("line", GameCore2.frameCounter));
            GameCore2.messageQueue.addElement(new StringBuffer().append("<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684").append(randomIP).append(randomServerIndex).append("").toString());
         } else {
            // Without stored credentials, it rebuilds the scene controller's menus; firstElement
            // requires show("") to have added at least one menu.
            GameCore2.sceneController.active = false;
            GameCore2.sceneController.activeMenus.removeAllElements();
            GameCore2.sceneController.show("");
            ListMenu2 firstMenu;
            (firstMenu = (ListMenu2)GameCore2.sceneController.activeMenus.firstElement()).buttonLabels = null;
            ItemParser.parse((String)null);
            GameCore2.toastTimer = 1;
            GameCore2.countdown = 200;
         }

         return 1;
      }
      if (message.startsWith("selectLine")) {
         // The digits after "selectLine" become the index, which maps to one character: 0-9 to
         // '0'-'9', 10 and up to 'a' onward, so 12 gives 'c'. That character replaces char 3 of
         // proxyHost, which must be non-null with at least four characters.
         randomServerIndex = Integer.parseInt(message.substring(10));
         char lineChar;
         if (randomServerIndex >= 10) {
            lineChar = (char)(97 + randomServerIndex - 10);
         } else {
            lineChar = (char)(48 + randomServerIndex);
         }

         char[] chars;
         (chars = GameCore2.proxyHost.toCharArray())[3] = lineChar;
         GameCore2.proxyHost = new String(chars);
         String name = (String)GameCore2.settings.get("usr", 0);
         String password = (String)GameCore2.settings.get("pwd", 0);
         // Without a logon or stored credentials, resetEntries sets state 60 and the layout, and
         // state is then overridden to 100 for the pre-login choice.
         if (!loginOK && (name == null || password == null)) {
            this.resetEntries();
            state = 100;
         } else {
            GameCore2.sendLogin();
         }

         return 1;
      }
      if (message.startsWith("updateLine")) {
         ItemParser.parse((String)null);
         GameCore2.toastTimer = 1;
      } else if (message.startsWith("selectChar")) {
         GameCore2.handleCommand(new StringBuffer().append("<enter>").append(message.substring(10)).toString());
         GameCore2.instance.overlay.startPhaseFlagged(1, false);
      }

      return 0;
   }

   /**
    * Builds a dialog whose ok entry queues "<getua>0"; the stored user and password are included
    * only for registered users.
    */
   private void showConnectionInfo() {
      StringBuffer buffer = new StringBuffer("<pmg(x:\u001b)(c:[<getua>0]{ok}\u786e\u5b9a|[back]{del}\u8fd4\u56de)>");
      if (this.registered) {
         buffer.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3");
         buffer.append(GameCore2.settings.get("usr", GameCore2.frameCounter));
         buffer.append("\u001b0\uff0c\u5bc6\u7801\u662f\uff1a\u001b3");
         buffer.append(GameCore2.settings.get("pwd", GameCore2.frameCounter));
         buffer.append("\u001b0\u3002");
      }

      buffer.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
      String[] connectionNames = new String[]{"\u4ee3\u7406\u8fde\u63a51", "\u4ee3\u7406\u8fde\u63a52", "\u76f4\u63a5\u8fde\u63a51", "\u76f4\u63a5\u8fde\u63a52"};
      // loginStage is written back as 2 when outside 0 to 3. The network menu has a fifth option
      // (index 4), and it is reset this way.
      if (GameCore2.loginStage < 0 || GameCore2.loginStage > 3) {
         GameCore2.loginStage = 2;
      }

      buffer.append(connectionNames[GameCore2.loginStage]);
      buffer.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
      GameCore2.messageQueue.addElement(buffer.toString());
   }

   /**
    * Two placeholder slots with icon ids 19 and 18 and empty part arrays; slot 2 stays null.
    * Enters state 60 with the stacked layout.
    */
   private void resetEntries() {
      this.actors = new Actor1[3];
      int[] firstParts = new int[]{};
      int[] secondParts = new int[]{};
      this.actors[0] = createEntry("", 19, firstParts);
      this.actors[1] = createEntry("", 18, secondParts);
      this.selected = 0;
      state = 60;
      this.loadScriptStuff2();
   }

   /**
    * Skips the first 12 characters, then splits entries on "|". Each entry is "?key]parts:name",
    * and key starts after the entry's first character. For "[k]3,5,,7:Bob", slotKey is "k", the
    * parts are [5,0,7] and the icon id is 5. More than three entries do not fit the array.
    */
   private void loadScript(String script) {
      this.charsetScript = script;
      this.actors = new Actor1[3];
      int count = 0;
      String[] entries = Tokenizer.split(script.substring(12), "|");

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

      // Fixed at 3, so the carousel wraps over three slots even when fewer entries arrived.
      this.actorCount = 3;
      this.selected = 0;
      state = 80;
      this.shownIndex = 0;
      this.choiceResetItemsPositionNoSubMenu();
   }

   /**
    * The first item is the count and the rest are values; blank items stay 0, so "3,5,,7" gives
    * [5,0,7]. Fewer items than the count overruns the split array.
    */
   private static int[] parseIntList(String text) {
      String[] items;
      int[] values = new int[Integer.parseInt((items = Tokenizer.split(text, ","))[0])];

      for(int index = 0; index < values.length; ++index) {
         if (items[index + 1] != null && items[index + 1].length() != 0) {
            values[index] = Integer.parseInt(items[index + 1]);
         }
      }

      return values;
   }

   /**
    * Builds an active actor facing 1; iconId is truncated to short. An actorType outside 0 to 4096
    * is masked to 12 bits, so -1 becomes 4095, while 4096 itself is kept.
    */
   private static Actor1 createEntry(String name, int iconId, int[] parts) {
      Actor1 actor;
      (actor = new Actor1()).active = true;
      actor.setName(name, 1);
      actor.actorId = (short)iconId;
      if (parts != null) {
         actor.spriteParams = parts;
      }

      actor.facing = 1;
      if (actor.actorType < 0 || actor.actorType > 4096) {
         actor.actorType &= 4095;
      }

      return actor;
   }

   /**
    * While menus are open, every state except 80 gets only the background, the island and a tiled
    * layer. The anchor values are MIDP constants: 17 is TOP|HCENTER, 24 TOP|RIGHT, 36 BOTTOM|LEFT
    * and 40 BOTTOM|RIGHT.
    */
   public final void paint(Graphics g) {
      if (GameCore2.sceneController.activeMenus.size() > 0 && state != 80) {
         g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
         this.drawBackground(g);
         this.drawIsland(g);
         GameCore2.instance.fillTiled(g, "", 0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
         return;
      }

      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      if (state == 0) {
         this.drawBackground(g);
         this.drawLogo(g, 18, 0);
         this.drawIsland(g);
         g.drawImage(this.freeImage, 0, GameCore2.screenHeight - 5, 36);
         g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
         // The cursor sits 8 pixels above the row top used by pointer hits, which is 200 + 21 ×
         // row.
         g.drawImage(this.cursor, 180, 192 + loginMenuIndex * 21, 17);
         if (this.registered) {
            g.drawImage(this.quickEnter, 180, 200, 17);
         } else {
            g.drawImage(this.regist, 180, 200, 17);
         }

         g.drawImage(this.menu, 180, 221, 17);
         GameCore2.drawOutlinedText(g, new StringBuffer().append("").append(this.version).toString(), GameCore2.screenWidth - 3, 3, 24);
         return;
      }

      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      this.drawBackground(g);
      this.drawIsland(g);
      // States 60 and 110 share the stacked two-slot layout in the final branch.
      if (state != 60 && state != 110) {
         if (state == 80) {
            // top is h/2 - 3h/10; at 320 high that is 160 - 96 = 64, so the box starts at y 39.
            int top = GameCore2.screenHeight / 2 - GameCore2.screenHeight * 3 / 10;
            int serverWidth = GameCore2.font.stringWidth(new StringBuffer().append("").append(randomIP).append(randomServerIndex).append("").toString());
            int hintWidth = GameCore2.font.stringWidth("");
            int boxWidth = serverWidth > hintWidth ? serverWidth : hintWidth;
            GameCore2.instance.drawTouchButton(g, (GameCore2.screenWidth - boxWidth - 10) / 2, top - 25, boxWidth + 10, 10 + 2 * GameCore2.fontHeight);
            GameCore2.drawText(g, GameCore2.screenWidth / 2, top - 20, new StringBuffer().append("").append(randomIP).append(randomServerIndex).append("").toString(), 16777215, 17);
            GameCore2.drawText(g, GameCore2.screenWidth / 2, top - 20 + GameCore2.fontHeight, "", 16777215, 17);
            // During a slide, two slots ride the lower arc and one rides the upper arc in the
            // opposite direction, each moving 3 or 6 pixels per frame.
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
               // When the slide ends, the positions snap to the resting layout and the featured
               // animation restarts from frame set 20 of slot 0's icon.
               if (this.scrollTicks == 0) {
                  this.choiceResetItemsPositionNoSubMenu();
                  this.shownIndex = this.selected;
                  Icon icon;
                  if (this.actors[0] != null && (icon = Actor1.iconOf(this.actors[0].actorId)) != null) {
                     this.animLength = icon.frames[20].length;
                     this.animTicks = this.animLength;
                  }
               }
            } else {
               // At rest, the two side slots play frame 3 and the selected slot plays frame 20
               // inside a name box, bobbing between h/2 + 12 and h/2 + 17.
               this.drawCharacter(g, wrapIndex(1 + this.selected, 3), 3, 3, 1, GameCore2.screenHeight / 2 - 27, GameCore2.screenHeight / 2 - 32, 4, false);
               this.drawCharacter(g, wrapIndex(2 + this.selected, 3), 3, 3, 1, GameCore2.screenHeight / 2 - 27, GameCore2.screenHeight / 2 - 32, 4, false);
               this.drawCharacter(g, wrapIndex(0 + this.selected, 3), 20, 3, 1, GameCore2.screenHeight / 2 + 17, GameCore2.screenHeight / 2 + 12, 4, true);
            }

            GameCore2.instance.drawSoftKeys(g, "", "", false);
            return;
         }

         if (state == 100) {
            int top = GameCore2.screenHeight / 2 - GameCore2.screenHeight * 3 / 10;
            String title = new StringBuffer().append("").append(randomIP).append(randomServerIndex).append("").toString();
            int titleWidth = GameCore2.font.stringWidth(title);
            GameCore2.instance.drawTouchButton(g, (GameCore2.screenWidth - titleWidth - 10) / 2, top - 25, titleWidth + 10, 30);
            GameCore2.drawText(g, GameCore2.screenWidth / 2, top - 22, title, 16777215, 17);
            // The highlighted slot is drawn second, so its box and name sit on top; slot 0 sits at
            // lowerY and slot 1 at upperY.
            if (this.selected == 0) {
               this.drawCharacter(g, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, false);
               this.drawCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
            } else {
               this.drawCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
               this.drawCharacter(g, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, true);
            }

            GameCore2.instance.drawSoftKeys(g, "", "", false);
         }
      } else {
         int top = GameCore2.screenHeight / 2 - GameCore2.screenHeight * 3 / 10;
         int hintWidth = GameCore2.font.stringWidth("\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ");
         GameCore2.instance.drawTouchButton(g, (GameCore2.screenWidth - hintWidth - 10) / 2, top - 25, hintWidth + 10, 30);
         GameCore2.drawText(g, GameCore2.screenWidth / 2, top - 22, "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ", 16777215, 17);
         if (this.selected == 0) {
            this.drawCharacter(g, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, false);
            this.drawCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
         } else {
            this.drawCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
            this.drawCharacter(g, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, true);
         }

         // With no saved carousel script, the right soft-key label is null because there is
         // nothing to go back to.
         if (this.charsetScript == null) {
            GameCore2.instance.drawSoftKeys(g, "", (String)null, false);
            return;
         }

         GameCore2.instance.drawSoftKeys(g, "", "", false);
      }
   }

   /**
    * topY is the larger Y bound: past bottomY the slot starts moving down, past topY it starts
    * moving up, and it moves by speed each frame. With upperY 160 it bobs within about 157 to 163.
    */
   private void drawCharacter(Graphics g, int charIdx, int frameA, int frameB, int speed, int topY, int bottomY, int waveDiv, boolean drawNameOverOrder) {
      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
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
      // Every waveDiv frames, nextInt() % 2 gives -1, 0 or 1 for a one-pixel horizontal shake.
      if (GameCore2.frameCounter % waveDiv == 0) {
         jitter = this.random.nextInt() % 2;
      }

      int slot = charIdx - 0;
      Icon icon = null;
      if (this.actors[slot] != null && this.actors[slot].actorId != -1) {
         icon = Actor1.iconOf(this.actors[slot].actorId);
      }

      // Default box height is 76. With an icon it becomes icon height + 10 + fontHeight, and the
      // box is raised by the excess over 76 so its bottom stays put.
      int boxHeight = 76;
      if (drawNameOverOrder) {
         int boxWidth = 10 + this.cshype.getWidth();
         if (icon != null) {
            boxHeight = icon.height + 10 + GameCore2.fontHeight;
         }

         Tokenizer.drawImageFrame(g, GameCore2.cornerImage, this.positions[charIdx * 2] - this.cshype.getWidth() / 2, this.positions[charIdx * 2 + 1] - (26 + GameCore2.fontHeight) - (boxHeight - 76), boxWidth, boxHeight);
      }

      // The featured slot plays frameA from its start while animTicks is positive; otherwise
      // frameB runs on the global frame counter.
      if (this.animTicks > 0 && drawNameOverOrder) {
         this.drawSprite(g, icon, frameA, this.positions[charIdx * 2] + jitter, this.positions[charIdx * 2 + 1], charIdx, this.animLength - this.animTicks);
      } else {
         this.drawSprite(g, icon, frameB, this.positions[charIdx * 2] + jitter, this.positions[charIdx * 2 + 1], charIdx, GameCore2.frameCounter);
      }

      if (drawNameOverOrder) {
         if (this.actors[slot] != null) {
            --this.animTicks;
            // animTicks keeps falling below 0 while frameB shows, and at -20 the frameA action
            // restarts.
            if (this.animTicks == -20 && icon != null) {
               this.animLength = icon.frames[frameA].length;
               this.animTicks = this.animLength;
            }

            GameCore2.drawOutlinedText(g, this.actors[slot].nameTexts[0], this.positions[charIdx * 2] + jitter + 5, this.positions[charIdx * 2 + 1] - 45 - (boxHeight - 76), 17);
            return;
         }

         GameCore2.drawOutlinedText(g, "", this.positions[charIdx * 2] + jitter + 5, this.positions[charIdx * 2 + 1] - 30, 17);
      }
   }

   /**
    * Moves the slot by speed along a parabola around the screen centre. With divisor -20 and
    * 240x320, the lower arc peaks at y 175 at centre and the upper arc dips to 85. At d = ±30 both
    * give 130, matching the resting side positions.
    */
   private void drawMovingCharacter(Graphics g, int charIdx, int frameA, int speed, int divisor, boolean topQuarter) {
      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      this.positions[charIdx * 2] += speed;
      int d = this.positions[charIdx * 2] - GameCore2.screenWidth / 2;
      if (topQuarter) {
         this.positions[charIdx * 2 + 1] = d * d / divisor + GameCore2.screenHeight / 2 + 15;
      } else {
         this.positions[charIdx * 2 + 1] = -(d * d) / divisor + GameCore2.screenHeight / 2 - 75;
      }

      int slot = charIdx - 0;
      Icon icon = null;
      if (this.actors[slot] != null && this.actors[slot].actorId != -1) {
         icon = Actor1.iconOf(this.actors[slot].actorId);
      }

      this.drawSprite(g, icon, frameA, this.positions[charIdx * 2], this.positions[charIdx * 2 + 1], charIdx, GameCore2.frameCounter);
   }

   /**
    * The shadow image is drawn top-centred at the slot point and the sprite is offset by (5, 10).
    */
   private void drawSprite(Graphics g, Icon ds, int dsFrame, int dsX, int dsY, int slot, int tick) {
      g.drawImage(this.cshype, dsX, dsY, 17);
      if (ds != null) {
         ds.draw(g, this.actors[slot - 0].spriteParams, dsX + 5, dsY + 10, dsFrame, tick);
      }
   }

   /**
    * Subtracts maxCount at most once, so idx must be below 2 × maxCount; wrapIndex(4, 3) gives 1.
    */
   private static int wrapIndex(int idx, int maxCount) {
      if (idx > 0 + maxCount - 1) {
         idx -= maxCount;
      }

      return idx;
   }

   /**
    * Resting carousel layout, at 240x320: the selected slot at (120, 175), the next at (90, 130)
    * and the one after at (150, 130).
    */
   private void choiceResetItemsPositionNoSubMenu() {
      this.positions[wrapIndex(1 + this.selected, 3) * 2] = GameCore2.screenWidth / 2 - 30;
      this.positions[wrapIndex(1 + this.selected, 3) * 2 + 1] = GameCore2.screenHeight / 2 - 30;
      this.positions[wrapIndex(0 + this.selected, 3) * 2] = GameCore2.screenWidth / 2;
      this.positions[wrapIndex(0 + this.selected, 3) * 2 + 1] = GameCore2.screenHeight / 2 + 15;
      this.positions[wrapIndex(2 + this.selected, 3) * 2] = GameCore2.screenWidth / 2 + 30;
      this.positions[wrapIndex(2 + this.selected, 3) * 2 + 1] = GameCore2.screenHeight / 2 - 30;
   }

   /**
    * Stacked layout: slot 1 centred at upperY above slot 0 at lowerY.
    */
   private void loadScriptStuff2() {
      this.positions[2] = GameCore2.screenWidth / 2;
      this.positions[3] = this.upperY;
      this.positions[0] = GameCore2.screenWidth / 2;
      this.positions[1] = this.lowerY;
   }

   /**
    * A null line code picks a random line. Otherwise it finds the spec that holds the code's first
    * 3 characters, stores its (line:...) text, and works out which "|[" entry starts with that
    * prefix (default 1). It then opens the line menu with that entry's comma-separated item.
    */
   private void loadLine(String borough, String lineCode) {
      if (lineCode == null) {
         this.pickRandomLine(borough);
         return;
      }

      String spec;
      int start = (spec = this.findLine(borough, lineCode)).indexOf("(line:");
      ListMenu2.lineSpec = spec.substring(start + 6, spec.indexOf(")", start));
      String[] segments = Tokenizer.split(spec, "|[");
      String prefix = lineCode.substring(0, 3);
      int lineIndex = 1;

      for(int index = 0; index < segments.length; ++index) {
         if (segments[index].substring(1).startsWith(prefix)) {
            lineIndex = index;
            break;
         }
      }

      // When the first piece does not start with "|[", the index is shifted down by one so it
      // counts entries rather than split pieces.
      if (!segments[0].startsWith("|[")) {
         --lineIndex;
      }

      ListMenu2.lineCodes = Tokenizer.split(ListMenu2.lineSpec, ",")[lineIndex];
      ListMenu2.showLineMenu((String)null);
   }

   private String findLine(String text, String lineCode) {
      if (text.indexOf(lineCode.substring(0, 3)) > 0) {
         return text;
      }

      String[] keys = extractBracketed(text);

      for(int index = 0; index < keys.length; ++index) {
         String found;
         if ((found = this.findLine((String)GameCore2.settings.get(keys[index], 0), lineCode)).indexOf(lineCode.substring(0, 3)) > 0) {
            return found;
         }
      }

      return text;
   }

   private static String[] extractBracketed(String text) {
      Vector items = new Vector();
      int open;
      int close;

      for(int from = 0; (open = text.indexOf("\u001c", from)) >= 0 && (close = text.indexOf("]", open)) >= 0; from = close + 1) {
         items.addElement(text.substring(open + 1, close));
      }

      String[] result = new String[items.size()];
      items.copyInto(result);
      return result;
   }

   /**
    * Chooses an entry by weight. An entry starting with "[" names another setting to recurse into.
    * Otherwise the characters after the first, up to "]", become proxyHost and the rest becomes
    * randomIP.
    */
   private void pickRandomLine(String text) {
      String weights = extractBetween(text, "(level:");
      int lineIndex = this.pickWeightedIndex(weights);
      String segment = pickSegment(text, lineIndex);
      if (segment.startsWith("[")) {
         String key = segment.substring(1, segment.indexOf(93));
         this.pickRandomLine((String)GameCore2.settings.get(key, 0));
         return;
      }

      int bracket = segment.indexOf(93);
      randomIP = segment.substring(bracket + 1);
      GameCore2.proxyHost = segment.substring(1, bracket);
      // Each character of the chosen (line:...) item is one line, so "0123" gives 4 lines and an
      // index from 0 to 3.
      int lineCount = Tokenizer.split(extractBetween(text, "(line:"), ",")[lineIndex].length();
      randomServerIndex = Math.abs(this.random.nextInt() % lineCount);
   }

   /**
    * Returns the text between the marker and the next ")", or null when the marker is missing or
    * nothing lies between; "(level:231)" gives "231".
    */
   private static String extractBetween(String text, String marker) {
      int start = text.indexOf(marker);
      int end = text.indexOf(")", start);
      if (start >= 0 && end > start + marker.length()) {
         return text.substring(start + marker.length(), end);
      }

      return null;
   }

   /**
    * Splits after the first ">" on "|["; when the first piece lacks a "]" past position 0, it is a
    * header and the entries start one later.
    */
   private static String pickSegment(String text, int index) {
      String[] segments;
      if ((segments = Tokenizer.split(text.substring(text.indexOf(">") + 1), "|["))[0].indexOf(93) > 0) {
         return segments[index];
      }

      return segments[index + 1];
   }

   /**
    * Each digit is a weight. For "231" the total is 6 and target runs 0 to 5: 0-1 give index 0,
    * 2-4 give 1 and 5 gives 2. All zeros picks uniformly; null gives 0.
    */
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

   /**
    * floatIndex runs 1 to 25 and then 0, so the island drifts from y 95 down to 106 and then back
    * up from 107 to 94.
    */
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

   /**
    * The cloud is drawn twice at one x, once anchored bottom-right and once bottom-left, so the
    * two copies meet at cloudOffset. It scrolls left 5 pixels per frame and resets to the right
    * edge.
    */
   private void drawBackground(Graphics g) {
      g.drawImage(this.back, 0, 0, 0);
      g.drawImage(this.cloud, this.cloudOffset, GameCore2.screenHeight - 5, 40);
      g.drawImage(this.cloud, this.cloudOffset, GameCore2.screenHeight - 5, 36);
      this.cloudOffset -= 5;
      if (this.cloudOffset < GameCore2.screenWidth - this.cloud.getWidth()) {
         this.cloudOffset = GameCore2.screenWidth;
      }
   }

   /**
    * With x 18, the light shows for offsets 0 to 150 (x + offset under 170) and stays hidden from
    * 165 to 255. At 270 the offset resets to 0, giving an 18-frame cycle.
    */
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

   /**
    * Repeats the static initialiser's work.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("");
      genderSelection = 1;
   }

   /**
    * Resets every static field; genderSelection becomes 0 here, while the static initialiser sets
    * it to 1.
    */
   public static void staticSuperCleaningRoutine() {
      state = 0;
      loginMenuIndex = 0;
      genderSelection = 0;
      loginOK = false;
      randomServerIndex = 0;
      randomIP = null;
   }
}
