/*
 * Drives a login and character-selection screen. Key presses arrive through lookup, touches
 * through remap, and server or menu replies through pack, which hands them to handleMessage; draw
 * paints the current mode on each frame and also advances its animations. The static state field
 * selects the mode: 0 is the five-entry main menu, 60 and 100 are two-slot choices, and 80 is a
 * three-slot carousel. The handlers and draw share the slots, positions, directions, selected and
 * animation counters, so a state change must always leave these fields laid out for the new mode.
 * The constructor must run first because it loads every image that draw uses.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * The static fields (state, menuIndex, genderChoice, waitingSetup, lineIndex, serverName) outlive
 * any one instance and are reset together by staticSuperCleaningRoutine.
 */
public final class LoginScreen3 implements ItemRenderer {
   /**
    * Mode selector tested by lookup, remap and draw: 0 main menu, 60 two-slot pick with a hint
    * (draw treats 110 the same way), 80 carousel, 100 two-slot pick under the server title.
    */
   public static int state;
   public Image islandImage;
   public Image cloudImage;
   public Image freeImage;
   public Image cursorImage;
   public Image backImage;
   public Image wordImage;
   public Image lightImage;
   public Image logoImage;
   public Image coverMenuImage;
   public Image registImage;
   public Image quickEnterImage;
   public Image bubbleImage;
   /**
    * Pairs of coordinates per slot: x at index*2 and y at index*2+1, for slot indexes 0 to 2.
    */
   public int[] positions;
   /**
    * Per-slot bobbing direction used by drawSlot; true means y is decreasing.
    */
   public boolean[] directions;
   /**
    * Chooses the quick-enter or the register image on the main menu and adds the stored
    * credentials to the connection dialog.
    */
   public boolean loggedIn;
   /**
    * Main menu entry from 0 to 4; both keys and taps wrap it or clamp it into that range.
    */
   public static int menuIndex;
   public Character[] slots;
   /**
    * Wrap bound for carousel moves; loadMenu always sets it to 3.
    */
   public int slotCount;
   public String userName;
   /**
    * Last charset reply, kept so the right soft key in mode 60 can rebuild the list.
    */
   public String menuText;
   public boolean created;
   public String appName;
   /**
    * Frames left in the current carousel rotation; a new move is accepted only when it is 0.
    */
   public int animFrames;
   /**
    * Countdown for the focused slot's active sequence; it runs on to -20 before restarting, which
    * leaves a pause between plays.
    */
   public int textRemain;
   public int textLength;
   public boolean scrollRight;
   public int selected;
   /**
    * Selection that was current when the running rotation began, so the animation keeps moving the
    * same slots after selected has changed.
    */
   public int rotateBase;
   /**
    * Computed from the screen height in effect before the constructor assigns 320.
    */
   public int upperY;
   public int lowerY;
   public int lastSelected;
   public static int genderChoice;
   /**
    * Set when a logon form is submitted and cleared by the setted reply; it changes the
    * finish_getua and selectLine branches.
    */
   public static boolean waitingSetup;
   public Random random;
   public static int lineIndex;
   public static String serverName;
   /**
    * Horizontal offset of the light strip in drawLogoBanner; it grows 15 per frame.
    */
   public int stripOffset;
   public int cloudOffset;
   /**
    * Cycles from 0 to 25 in bobIsland.
    */
   public int coverTimer;

   public LoginScreen3() {
      String[] labels = new String[]{"", "", "", ""};
      this.positions = new int[6];
      this.loggedIn = false;
      this.upperY = GameCanvas2.screenHeight / 2;
      this.lowerY = 3 * GameCanvas2.screenHeight / 4;
      this.lastSelected = 0;
      this.random = new Random();
      // Keeps the build version up to its first dot, so "12.4.0" becomes "12"; it is drawn in the
      // top-right corner of the main menu.
      if (this.appName == null) {
         String version = GameCanvas2.buildVersion(null);
         int dot = version.indexOf(".");
         this.appName = version.substring(0, dot);
      }

      this.islandImage = GameCanvas2.loadImage("cgIsland");
      this.cloudImage = GameCanvas2.loadImage("cgCloud");
      this.freeImage = GameCanvas2.loadImage("cgFree");
      this.coverMenuImage = GameCanvas2.loadImage("coverMenu");
      this.registImage = GameCanvas2.loadImage("regist");
      this.quickEnterImage = GameCanvas2.loadImage("quickEnter");
      this.cursorImage = GameCanvas2.loadImage("");
      this.backImage = GameCanvas2.loadImage("cgBack");
      this.lightImage = GameCanvas2.loadImage("cgLight");
      this.wordImage = GameCanvas2.loadImage("cgWord");
      this.logoImage = GameCanvas2.loadImage("cgLogo");
      this.positions = new int[6];
      this.directions = new boolean[3];
      // Draw offsets and touch rectangles throughout the class assume this fixed 240x320 layout.
      GameCanvas2.screenWidth = 240;
      GameCanvas2.screenHeight = 320;
      // Slot 1 starts moving up while slot 0 moves down, so the two slots bob out of phase.
      this.directions[1] = true;
      this.bubbleImage = GameCanvas2.loadImage("cloud");
      String storedValue;
      // A stored user name whose first character is 31 counts as no account.
      if ((storedValue = (String)GameCanvas2.settings.get("usr", GameCanvas2.tick)) != null && storedValue.charAt(0) != 31) {
         this.loggedIn = true;
      }

      if (!this.loggedIn) {
         this.resetPositions();
      }

      this.slots = new Character[3];
      state = 0;
      menuIndex = 0;
   }

   /**
    * Maps a key to an action code and branches on state: codes 1 and 2 step back, 5 and 6 step
    * forward, and 8 or the raw key -6 confirms. Every key other than -1000 is consumed, because
    * each path returns -1000.
    */
   public final int lookup(int keyCode) {
      if (keyCode == -1000) {
         return -1000;
      } else {
         int action = keyCode == -1000 ? -1000 : GameCanvas2.mapKeyCode(keyCode);
         if (state == 0) {
            if (action == 2 || action == 1) {
               --menuIndex;
               // Wraps at both ends, so pressing up on entry 0 lands on 4.
               if (menuIndex < 0) {
                  menuIndex = 4;
               }
            } else if (action != 5 && action != 6) {
               if (action == 8 || keyCode == -6) {
                  if (menuIndex == 0) {
                     // Clearing the address makes the later finish_getua reply pick a server by
                     // weight instead of reusing a stored one.
                     GameCanvas2.serverAddr = null;
                     this.showConnectionInfo();
                  } else if (menuIndex == 1) {
                     GameCanvas2.serverAddr = null;
                     String text = "<input2(x:\u001b<logon)(t:\u7528\u6237\u767b\u5f55)>\u7528\u6237\u540d";
                     String savedName = (String)GameCanvas2.settings.get("usr", GameCanvas2.tick);
                     String savedPass = (String)GameCanvas2.settings.get("pwd", GameCanvas2.tick);
                     if (savedName != null && savedName.charAt(0) != 31) {
                        text = text + "\u001d" + savedName + "\u001e\u5bc6\u7801\u001d" + savedPass;
                     } else {
                        text = text + "\u001e\u5bc6\u7801";
                     }

                     text = text + "";
                     GameCanvas2.messages.addElement(text);
                  } else if (menuIndex == 2) {
                     byte[] data = GameCanvas2.readResource("/t/help.dat");
                     // The resource is descrambled in place with a key equal to the length's low
                     // byte (300 bytes gives 44) and is then decoded as UTF-8.
                     GameCanvas2.xorChain(data, (byte)(data.length & 255));

                     try {
                        String decoded = new String(data, "UTF-8");
                        GameCanvas2.touchController.loadChannels("" + decoded);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else if (menuIndex == 3) {
                     // Builds the five-option network menu with the current difficulty
                     // preselected; options are numbered 0 to 4 in brackets.
                     String text = "<menu(b)(sel:" + GameCanvas2.difficulty + ")(x:\u001b<setting)>\u001b0\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528";
                     String[] options = new String[]{"\u4ee3\u7406\u8fde\u63a51", "\u4ee3\u7406\u8fde\u63a52", "\u76f4\u63a5\u8fde\u63a51", "\u76f4\u63a5\u8fde\u63a52", "\u81ea\u52a8\u9009\u62e9"};

                     for(int option = 0; option < options.length; ++option) {
                        text = text + "|[" + option + "]" + options[option];
                     }

                     GameCanvas2.touchController.loadChannels(text);
                  } else if (menuIndex == 4) {
                     new ExitNoteScreen();
                  }
               }
            } else {
               ++menuIndex;
               if (menuIndex > 4) {
                  menuIndex = 0;
               }
            }
         } else if (state == 60) {
            if (action == 2 || action == 5 || action == 1 || action == 6) {
               // XOR with 1 toggles between the two slots, 0 and 1.
               this.selected ^= 1;
            } else if (keyCode == -6 || action == 8) {
               String.valueOf(this.slots[this.selected].spriteId);
               // After a create reply the 1-based slot number is sent and the screen returns to
               // the main menu; otherwise a name box is requested, and its answer arrives as a
               // <name message.
               if (this.created) {
                  GameCanvas2.sendCommand("" + (1 + this.selected));
                  state = 0;
                  GameCanvas2.notifyTimer = 60;
               } else {
                  GameCanvas2.sendCommand("\u001b<input(box)(x:\u001b<name)(8)>\u8bf7\u8f93\u5165\u89d2\u8272\u540d(2~8\u5b57)");
               }
            } else if (keyCode == -7 && this.menuText != null) {
               this.loadMenu(this.menuText);
            }
         } else if (state == 80) {
            if (action == 2) {
               // The move is ignored while a rotation is still running; otherwise selection wraps,
               // so with 3 slots left from 0 gives 2, and a 9-frame animation starts.
               if (this.animFrames == 0) {
                  --this.selected;
                  this.animFrames = 9;
                  this.scrollRight = false;
                  if (this.selected < 0) {
                     this.selected = this.slotCount - 1;
                  }
               }
            } else if (action == 5) {
               if (this.animFrames == 0) {
                  ++this.selected;
                  this.animFrames = 9;
                  this.scrollRight = true;
                  if (this.selected >= this.slotCount) {
                     this.selected = 0;
                  }
               }
            } else if (keyCode != -6 && action != 8) {
               // The right soft key abandons the carousel: the pending command is cleared and the
               // screen returns to the main menu.
               if (keyCode == -7) {
                  GameCanvas2.pendingCmd = "";
                  GameCanvas2.loadState = 0;
                  state = 0;
                  this.menuText = null;
               }
            } else if (this.slots[this.selected] != null && !"".equals(this.slots[this.selected].labels[0])) {
               state = 80;
               this.layoutSlots();
               GameCanvas2.messages.addElement("<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar" + (this.selected + 1) + "]\u8fdb\u5165\u89d2\u8272" + (this.selected + 1) + "");
            } else {
               this.resetMenu();
            }
         } else if (state == 100) {
            if (action == 2 || action == 5 || action == 1 || action == 6) {
               this.selected ^= 1;
            } else if (keyCode == -6 || action == 8) {
               // The choice sets genderChoice to 1 or 2 before sendLogin, then starts overlay
               // phase 1.
               if (this.selected == 0) {
                  genderChoice = 1;
                  GameCanvas2.sendLogin();
                  GameCanvas2.instance.overlay.startPhaseFlagged(1, false);
               } else if (this.selected == 1) {
                  genderChoice = 2;
                  GameCanvas2.sendLogin();
                  GameCanvas2.instance.overlay.startPhaseFlagged(1, false);
               }
            } else if (keyCode == -7) {
               GameCanvas2.sendCommand("\u001bback");
            }
         }

         return -1000;
      }
   }

   /**
    * Always returns null. With a point, it handles a tap; with a null point, it checks for a long
    * press on the menu area.
    */
   public final int[] remap(int[] point) {
      if (point != null) {
         if (state == 0) {
            if (GameCanvas2.hitRect(point, 140, 200, 80, 305)) {
               // Rows are 21 pixels tall starting at y 200, so a tap at y 245 gives (45)/21 = 2;
               // anything past row 4 is clamped to 4.
               menuIndex = (point[1] - 200) / 21;
               if (menuIndex > 4) {
                  menuIndex = 4;
               }

               // a second tap on the same entry confirms it
               if (this.lastSelected != menuIndex) {
                  this.lastSelected = menuIndex;
               } else {
                  this.lookup(-6);
               }
            }

            return null;
         }

         // Outside the main menu, taps on the soft buttons are replayed as key codes -6 and -7.
         if (GameCanvas2.hitLeftButton(point)) {
            this.lookup(-6);
         } else if (GameCanvas2.hitRightButton(point)) {
            this.lookup(-7);
         }

         return null;
      } else {
         if (GameCanvas2.lastPointer != null) {
            // A hold longer than 7 ticks on the menu area, with no menu open, confirms the entry;
            // clearing the pointer and tick count makes it fire once.
            if (state == 0 && GameCanvas2.hitRect(GameCanvas2.lastPointer, 3, 180, 82, 315) && GameCanvas2.holdTicks > 7 && GameCanvas2.touchController.menuStack.size() == 0) {
               this.lookup(-6);
               GameCanvas2.lastPointer = null;
               GameCanvas2.holdTicks = 0;
            }

            return null;
         }

         return point;
      }
   }

   // consumes every string message this screen handles; array entries are left alone
   public final byte pack(Vector queue) {
      // The index advances only past unhandled entries, because removing an entry shifts the next
      // one into the same position.
      int index = 0;

      while(true) {
         byte result;
         while(index < queue.size()) {
            Object entry = queue.elementAt(index);
            result = 0;
            if (!entry.getClass().isArray()) {
               result = this.handleMessage((String)entry);
            }

            if (result != 0) {
               // The size is checked again because the handler has already run and the queue may
               // have changed.
               if (queue.size() > index) {
                  queue.removeElementAt(index);
               }

               if (result < 0) {
                  return result;
               }
            } else {
               ++index;
            }
         }

         return 0;
      }
   }

   /**
    * Returns 1 when the message is consumed, so pack removes it, and 0 to leave it queued;
    * updateLine and selectChar act but still return 0.
    */
   private byte handleMessage(String message) {
      if (message.startsWith("<logon")) {
         int separator;
         if ((separator = message.indexOf('\u001e')) == -1) {
            state = 0;
         } else {
            String account = message.substring(6, separator);
            String password = message.substring(separator + 1);
            if (account.length() != 0 && password.length() != 0) {
               // The credentials go into sessionSettings, and a <getua>0 request is queued; its
               // finish_getua reply continues the flow with waitingSetup set.
               GameCanvas2.sessionSettings.put("usr", account);
               GameCanvas2.sessionSettings.put("pwd", password);
               waitingSetup = true;
               GameCanvas2.messages.addElement("<getua>0");
               GameCanvas2.notifyTimer = 60;
            } else {
               state = 0;
            }
         }

         return 1;
      } else if (message.startsWith("<r>charset")) {
         this.loadMenu(message);
         GameCanvas2.notifyTimer = -1;
         return 1;
      } else if (message.startsWith("<r>cnt")) {
         GameCanvas2.notifyTimer = -1;
         return 1;
      } else if (message.startsWith("<r>finish_getua")) {
         // With a known address the line menu for that server opens; during setup the borough
         // setting is queued as a message; otherwise a server is picked at random and its line is
         // selected right away.
         if (GameCanvas2.serverAddr != null) {
            this.openSelection((String)GameCanvas2.settings.get("borough", GameCanvas2.tick), GameCanvas2.serverAddr);
         } else if (waitingSetup) {
            String borough = (String)GameCanvas2.settings.get("borough", GameCanvas2.tick);
            GameCanvas2.messages.addElement(borough);
         } else {
            this.openSelection((String)GameCanvas2.settings.get("borough", GameCanvas2.tick), null);
            GameCanvas2.sendCommand("\u001bselectLine" + (lineIndex + 1));
         }

         return 1;
      } else if (message.startsWith("<r>create")) {
         this.resetMenu();
         GameCanvas2.notifyTimer = -1;
         // Creation replies always fall back to the two-slot layout in mode 60.
         if (message.indexOf("") > 0) {
            this.created = true;
         }

         return 1;
      } else if (message.startsWith("<name")) {
         // Everything after "<name" is the character name; with selected 1 and name "Ann" the
         // command is "<create>2:Ann". An empty name reopens the default slots.
         if (message.length() > 5) {
            this.userName = message.substring(5);
            GameCanvas2.sendCommand("<create>" + (this.selected + 1) + ":" + this.userName);
            state = 60;
            this.resetPositions();
            GameCanvas2.notifyTimer = 60;
            GameCanvas2.instance.overlay.startPhaseFlagged(1, false);
         } else {
            this.resetMenu();
         }

         return 1;
      } else if (message.startsWith("sendData1")) {
         GameCanvas2.sendLogin();
         return 1;
      } else if (message.startsWith("sendData2")) {
         GameCanvas2.sendLogin();
         return 1;
      } else if (message.startsWith("back")) {
         state = 0;
         return 1;
      } else if (message.startsWith("setted")) {
         // When credentials are stored under key 0, the last server, city and line are restored
         // and offered as a one-item menu that sends sendData2. Otherwise the touch menus are
         // cleared and a countdown of 200 starts.
         waitingSetup = false;
         String savedFirst = (String)GameCanvas2.settings.get("usr", 0);
         String savedSecond = (String)GameCanvas2.settings.get("pwd", 0);
         if (savedFirst != null && savedSecond != null) {
            GameCanvas2.serverAddr = (String)GameCanvas2.settings.get("cityID", GameCanvas2.tick);
            serverName = (String)GameCanvas2.settings.get("server", GameCanvas2.tick);
            lineIndex = Integer.parseInt((String)GameCanvas2.settings.get("line", GameCanvas2.tick));
            GameCanvas2.messages.addElement("<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684" + serverName + lineIndex + "");
         } else {
            GameCanvas2.touchController.active = false;
            GameCanvas2.touchController.menuStack.removeAllElements();
            GameCanvas2.touchController.loadChannels("");
            ((MenuPanel2)GameCanvas2.touchController.menuStack.firstElement()).softKeyLabels = null;

            ButtonLabels.update(null);
            GameCanvas2.notifyTimer = 1;
            GameCanvas2.countdown = 200;
         }

         return 1;
      } else if (message.startsWith("selectLine")) {
         lineIndex = Integer.parseInt(message.substring(10));
         // the fourth character of the server address encodes the line
         char[] address = GameCanvas2.serverAddr.toCharArray();
         char lineChar;
         if (lineIndex >= 10) {
            lineChar = (char)(97 + lineIndex - 10);
         } else {
            lineChar = (char)(48 + lineIndex);
         }

         address[3] = lineChar;
         GameCanvas2.serverAddr = new String(address);
         String savedFirst = (String)GameCanvas2.settings.get("usr", 0);
         String savedSecond = (String)GameCanvas2.settings.get("pwd", 0);
         // Without stored credentials and outside setup, the player picks one of two options in
         // mode 100 before logging in; in every other case login is sent at once.
         if (!waitingSetup && (savedFirst == null || savedSecond == null)) {
            this.resetMenu();
            state = 100;
         } else {
            GameCanvas2.sendLogin();
         }

         return 1;
      } else if (message.startsWith("updateLine")) {
         // Returns 0 so that the message stays queued after the labels are refreshed.
         ButtonLabels.update(null);
         GameCanvas2.notifyTimer = 1;
         return 0;
      } else {
         if (message.startsWith("selectChar")) {
            // The character number after the 10-character prefix is sent with "<enter>".
            GameCanvas2.sendCommand("<enter>" + message.substring(10));
            GameCanvas2.instance.overlay.startPhaseFlagged(1, false);
         }

         return 0;
      }
   }

   /**
    * Queues a dialog with an ok choice that sends <getua>0 and a back choice; the stored name and
    * password are included only when loggedIn.
    */
   private void showConnectionInfo() {
      StringBuffer buffer = new StringBuffer("<pmg(x:\u001b)(c:[<getua>0]{ok}\u786e\u5b9a|[back]{del}\u8fd4\u56de)>");
      if (this.loggedIn) {
         buffer.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3");
         buffer.append(GameCanvas2.settings.get("usr", GameCanvas2.tick));
         buffer.append("\u001b0\uff0c\u5bc6\u7801\u662f\uff1a\u001b3");
         buffer.append(GameCanvas2.settings.get("pwd", GameCanvas2.tick));
         buffer.append("\u001b0\u3002");
      }

      buffer.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
      String[] modes = new String[]{"\u4ee3\u7406\u8fde\u63a51", "\u4ee3\u7406\u8fde\u63a52", "\u76f4\u63a5\u8fde\u63a51", "\u76f4\u63a5\u8fde\u63a52"};
      // Only four modes are listed, so index 4 from the five-option network menu, or any
      // out-of-range value, is written back as 2.
      if (GameCanvas2.difficulty < 0 || GameCanvas2.difficulty > 3) {
         GameCanvas2.difficulty = 2;
      }

      buffer.append(modes[GameCanvas2.difficulty]);
      buffer.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
      GameCanvas2.messages.addElement(buffer.toString());
   }

   /**
    * Builds the two default slots with sprites 19 and 18 and empty part lists, leaves slot 2 null,
    * and switches to mode 60 with the slots at their bobbing positions.
    */
   private void resetMenu() {
      this.slots = new Character[3];
      int[] firstParts = new int[]{};
      int[] secondParts = new int[0];
      this.slots[0] = createSlot("", 19, firstParts);
      this.slots[1] = createSlot("", 18, secondParts);
      this.selected = 0;
      state = 60;
      this.resetPositions();
   }

   private void loadMenu(String text) {
      this.menuText = text;
      this.slots = new Character[3];
      int slot = 0;
      // Each "|" entry has the form [key]count,parts:name; "[k1]2,19,5:Bob" gives key "k1", parts
      // {19,5}, name "Bob", and sprite 19 from the first part.
      String[] entries = Tokenizer2.split(text.substring(12), "|");

      for(int entry = 0; entry < entries.length; ++entry) {
         int close = entries[entry].indexOf(93);
         String key = entries[entry].substring(1, close);
         entries[entry] = entries[entry].substring(close + 1);
         int colon = entries[entry].indexOf(58);
         String name = entries[entry].substring(colon + 1);
         int[] parts = parseIntArray(entries[entry].substring(0, colon));
         this.slots[slot] = createSlot(name, parts[0], parts);
         this.slots[slot].key = key;
         ++slot;
      }

      // The count is 3 whatever the number of entries, so empty slots stay reachable in the
      // carousel.
      this.slotCount = 3;
      this.selected = 0;
      state = 80;
      this.rotateBase = 0;
      this.layoutSlots();
   }

   // the first value is the count, followed by that many numbers
   private static int[] parseIntArray(String text) {
      String[] tokens;
      // Example: "3,4,,7" gives {4,0,7}; empty tokens are left at 0.
      int[] values = new int[Integer.parseInt((tokens = Tokenizer2.split(text, ","))[0])];

      for(int i = 0; i < values.length; ++i) {
         if (tokens[i + 1] != null && tokens[i + 1].length() != 0) {
            values[i] = Integer.parseInt(tokens[i + 1]);
         }
      }

      return values;
   }

   /**
    * Builds a visible slot character facing 1; the frame ids are replaced only when parts is
    * non-null.
    */
   private static Character createSlot(String name, int modelId, int[] parts) {
      Character character;
      (character = new Character()).visible = true;
      character.setName(name, 1);
      character.spriteId = (short)modelId;
      if (parts != null) {
         character.frameIds = parts;
      }

      character.facing = 1;
      // An id outside 0 to 4096 is masked to 12 bits, so 5000 becomes 904 and -1 becomes 4095.
      if (character.id < 0 || character.id > 4096) {
         character.id &= 4095;
      }

      return character;
   }

   public final void draw(Graphics graphics) {
      // While a touch menu is open and the carousel is not showing, only the scenery and a
      // full-screen bar are drawn under it.
      if (GameCanvas2.touchController.menuStack.size() > 0 && state != 80) {
         graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         this.drawBackground(graphics);
         this.bobIsland(graphics);
         GameCanvas2.instance.drawTiledBar(graphics, "", 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      } else {
         graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         if (state == 0) {
            this.drawBackground(graphics);
            this.drawLogoBanner(graphics, 18, 0);
            this.bobIsland(graphics);
            graphics.drawImage(this.freeImage, 0, GameCanvas2.screenHeight - 5, 36);
            graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            // The cursor steps 21 pixels per entry, matching the row height remap uses; anchor 17
            // is TOP|HCENTER.
            graphics.drawImage(this.cursorImage, 180, 192 + menuIndex * 21, 17);
            if (this.loggedIn) {
               graphics.drawImage(this.quickEnterImage, 180, 200, 17);
            } else {
               graphics.drawImage(this.registImage, 180, 200, 17);
            }

            graphics.drawImage(this.coverMenuImage, 180, 221, 17);
            GameCanvas2.drawOutlinedText(graphics, "" + this.appName, GameCanvas2.screenWidth - 3, 3, 24);
         } else {
            graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            this.drawBackground(graphics);
            this.bobIsland(graphics);
            if (state != 60 && state != 110) {
               if (state == 80) {
                  // With a height of 320 the top is 160 - 96 = 64; the frame above it holds the
                  // server and line.
                  int top = GameCanvas2.screenHeight / 2 - 3 * GameCanvas2.screenHeight / 10;
                  int serverWidth = GameCanvas2.font.stringWidth("" + serverName + lineIndex + "");
                  int hintWidth = GameCanvas2.font.stringWidth("");
                  int boxWidth = serverWidth > hintWidth ? serverWidth : hintWidth;
                  GameCanvas2.instance.drawButtonFrame(graphics, (GameCanvas2.screenWidth - boxWidth - 10) / 2, top - 25, boxWidth + 10, 10 + 2 * GameCanvas2.fontHeight);
                  GameCanvas2.drawTextLine(graphics, GameCanvas2.screenWidth / 2, top - 20, "" + serverName + lineIndex + "", 16777215, 17);
                  GameCanvas2.drawTextLine(graphics, GameCanvas2.screenWidth / 2, top - 20 + GameCanvas2.fontHeight, "", 16777215, 17);
                  // While a rotation runs, two slots move 3 pixels per frame along the lower arc
                  // and the third moves 6 the other way along the upper arc. At the last frame the
                  // layout snaps to the new selection and the active sequence 20 restarts.
                  if (this.animFrames > 0) {
                     if (this.scrollRight) {
                        this.drawFloatingSlot(graphics, wrapIndex(0 + this.rotateBase, 3), 3, 3, -20, true);
                        this.drawFloatingSlot(graphics, wrapIndex(1 + this.rotateBase, 3), 3, 3, -20, true);
                        this.drawFloatingSlot(graphics, wrapIndex(2 + this.rotateBase, 3), 3, -6, -20, false);
                     } else {
                        this.drawFloatingSlot(graphics, wrapIndex(2 + this.rotateBase, 3), 3, -3, -20, true);
                        this.drawFloatingSlot(graphics, wrapIndex(0 + this.rotateBase, 3), 3, -3, -20, true);
                        this.drawFloatingSlot(graphics, wrapIndex(1 + this.rotateBase, 3), 3, 6, -20, false);
                     }

                     --this.animFrames;
                     if (this.animFrames == 0) {
                        this.layoutSlots();
                        this.rotateBase = this.selected;
                        FrameSet2 frames;
                        if (this.slots[0] != null && (frames = Character.frameSet(this.slots[0].spriteId)) != null) {
                           this.textLength = frames.sequences[20].length;
                           this.textRemain = this.textLength;
                        }
                     }
                  } else {
                     // At rest the selected slot sits in front, focused and playing sequence 20,
                     // and the other two idle with sequence 3 behind it.
                     this.drawSlot(graphics, wrapIndex(1 + this.selected, 3), 3, 3, 1, GameCanvas2.screenHeight / 2 - 27, GameCanvas2.screenHeight / 2 - 32, 4, false);
                     this.drawSlot(graphics, wrapIndex(2 + this.selected, 3), 3, 3, 1, GameCanvas2.screenHeight / 2 - 27, GameCanvas2.screenHeight / 2 - 32, 4, false);
                     this.drawSlot(graphics, wrapIndex(0 + this.selected, 3), 20, 3, 1, GameCanvas2.screenHeight / 2 + 17, GameCanvas2.screenHeight / 2 + 12, 4, true);
                  }

                  GameCanvas2.instance.drawSoftKeys(graphics, "", "", false);
               } else if (state == 100) {
                  int top = GameCanvas2.screenHeight / 2 - 3 * GameCanvas2.screenHeight / 10;
                  String title = "" + serverName + lineIndex + "";
                  int titleWidth = GameCanvas2.font.stringWidth(title);
                  GameCanvas2.instance.drawButtonFrame(graphics, (GameCanvas2.screenWidth - titleWidth - 10) / 2, top - 25, titleWidth + 10, 30);
                  GameCanvas2.drawTextLine(graphics, GameCanvas2.screenWidth / 2, top - 22, title, 16777215, 17);
                  if (this.selected == 0) {
                     // The selected option is always drawn focused at lowerY, and the other one at
                     // upperY.
                     this.drawSlot(graphics, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, false);
                     this.drawSlot(graphics, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
                  } else {
                     this.drawSlot(graphics, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
                     this.drawSlot(graphics, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, true);
                  }

                  GameCanvas2.instance.drawSoftKeys(graphics, "", "", false);
               }
            } else {
               int top = GameCanvas2.screenHeight / 2 - 3 * GameCanvas2.screenHeight / 10;
               String hint = "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ";
               int hintWidth = GameCanvas2.font.stringWidth(hint);
               GameCanvas2.instance.drawButtonFrame(graphics, (GameCanvas2.screenWidth - hintWidth - 10) / 2, top - 25, hintWidth + 10, 30);
               GameCanvas2.drawTextLine(graphics, GameCanvas2.screenWidth / 2, top - 22, hint, 16777215, 17);
               if (this.selected == 0) {
                  this.drawSlot(graphics, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, false);
                  this.drawSlot(graphics, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
               } else {
                  this.drawSlot(graphics, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
                  this.drawSlot(graphics, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, true);
               }

               if (this.menuText == null) {
                  GameCanvas2.instance.drawSoftKeys(graphics, "", null, false);
               } else {
                  GameCanvas2.instance.drawSoftKeys(graphics, "", "", false);
               }
            }
         }

      }
   }

   // draws a bobbing slot; the focused one gets a name bubble and plays its active sequence
   private void drawSlot(Graphics graphics, int index, int activeSequence, int idleSequence, int step, int upperBound, int lowerBound, int jitterPeriod, boolean focused) {
      graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      if (this.positions[index * 2 + 1] < lowerBound) {
         this.directions[index - 0] = false;
      } else if (this.positions[index * 2 + 1] > upperBound) {
         this.directions[index - 0] = true;
      }

      if (this.directions[index - 0]) {
         this.positions[index * 2 + 1] -= step;
      } else {
         this.positions[index * 2 + 1] += step;
      }

      int jitter = 0;
      if (GameCanvas2.tick % jitterPeriod == 0) {
         // Every jitterPeriod-th tick adds an x offset of -1, 0 or 1, since nextInt() % 2 keeps
         // its sign.
         jitter = this.random.nextInt() % 2;
      }

      FrameSet2 frames = null;
      if (this.slots[index - 0] != null && this.slots[index - 0].spriteId != -1) {
         frames = Character.frameSet(this.slots[index - 0].spriteId);
      }

      int bubbleHeight = 76;
      if (focused) {
         int bubbleWidth = 10 + this.bubbleImage.getWidth();
         if (frames != null) {
            // The bubble grows with the sprite's maxDuration; text above it moves up by the growth
            // beyond the base of 76.
            bubbleHeight = frames.maxDuration + 10 + GameCanvas2.fontHeight;
         }

         Tokenizer2.drawCorners(graphics, GameCanvas2.cornerImage, this.positions[index * 2] - this.bubbleImage.getWidth() / 2, this.positions[index * 2 + 1] - (26 + GameCanvas2.fontHeight) - (bubbleHeight - 76), bubbleWidth, bubbleHeight);
      }

      if (this.textRemain > 0 && focused) {
         // The active sequence plays frame textLength - textRemain, counting up from 0; once
         // textRemain reaches 0 the idle sequence is driven by the global tick.
         this.drawSprite(graphics, frames, activeSequence, this.positions[index * 2] + jitter, this.positions[index * 2 + 1], index, this.textLength - this.textRemain);
      } else {
         this.drawSprite(graphics, frames, idleSequence, this.positions[index * 2] + jitter, this.positions[index * 2 + 1], index, GameCanvas2.tick);
      }

      if (focused) {
         if (this.slots[index - 0] != null) {
            --this.textRemain;
            // Reaching -20 restarts the active sequence, which gives about 20 idle frames between
            // plays.
            if (this.textRemain == -20 && frames != null) {
               this.textLength = frames.sequences[activeSequence].length;
               this.textRemain = this.textLength;
            }

            GameCanvas2.drawOutlinedText(graphics, this.slots[index - 0].labels[0], this.positions[index * 2] + jitter + 5, this.positions[index * 2 + 1] - 45 - (bubbleHeight - 76), 17);
         } else {
            GameCanvas2.drawOutlinedText(graphics, "", this.positions[index * 2] + jitter + 5, this.positions[index * 2 + 1] - 30, 17);
         }
      }

   }

   // moves a slot sideways along a parabola around the screen centre
   private void drawFloatingSlot(Graphics graphics, int index, int sequence, int dx, int curve, boolean lowerArc) {
      graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      this.positions[index * 2] += dx;
      int offset = this.positions[index * 2] - GameCanvas2.screenWidth / 2;
      if (lowerArc) {
         this.positions[index * 2 + 1] = offset * offset / curve + GameCanvas2.screenHeight / 2 + 15;
      } else {
         this.positions[index * 2 + 1] = -(offset * offset) / curve + GameCanvas2.screenHeight / 2 - 75;
      }

      FrameSet2 frames = null;
      if (this.slots[index - 0] != null && this.slots[index - 0].spriteId != -1) {
         frames = Character.frameSet(this.slots[index - 0].spriteId);
      }

      this.drawSprite(graphics, frames, sequence, this.positions[index * 2], this.positions[index * 2 + 1], index, GameCanvas2.tick);
   }

   /**
    * The bubble image is drawn even when frames is null; the sprite is offset 5 right and 10 down
    * from it.
    */
   private void drawSprite(Graphics graphics, FrameSet2 frames, int sequence, int x, int y, int index, int frame) {
      graphics.drawImage(this.bubbleImage, x, y, 17);
      if (frames != null) {
         frames.draw(graphics, this.slots[index - 0].frameIds, x + 5, y + 10, sequence, frame);
      }

   }

   /**
    * Subtracts count at most once, so this is valid for values up to 2*count-1; for example (4, 3)
    * gives 1.
    */
   private static int wrapIndex(int value, int count) {
      if (value > 0 + count - 1) {
         value -= count;
      }

      return value;
   }

   /**
    * On 240x320 the selected slot goes to (120,175), the next to (90,130) and the one after to
    * (150,130).
    */
   private void layoutSlots() {
      this.positions[wrapIndex(1 + this.selected, 3) * 2] = GameCanvas2.screenWidth / 2 - 30;
      this.positions[wrapIndex(1 + this.selected, 3) * 2 + 1] = GameCanvas2.screenHeight / 2 - 30;
      this.positions[wrapIndex(0 + this.selected, 3) * 2] = GameCanvas2.screenWidth / 2;
      this.positions[wrapIndex(0 + this.selected, 3) * 2 + 1] = GameCanvas2.screenHeight / 2 + 15;
      this.positions[wrapIndex(2 + this.selected, 3) * 2] = GameCanvas2.screenWidth / 2 + 30;
      this.positions[wrapIndex(2 + this.selected, 3) * 2 + 1] = GameCanvas2.screenHeight / 2 - 30;
   }

   /**
    * Only slots 0 and 1 are placed, centred at lowerY and upperY; slot 2 keeps its coordinates.
    */
   private void resetPositions() {
      this.positions[1 * 2] = GameCanvas2.screenWidth / 2;
      this.positions[1 * 2 + 1] = this.upperY;
      this.positions[0 * 2] = GameCanvas2.screenWidth / 2;
      this.positions[0 * 2 + 1] = this.lowerY;
   }

   private void openSelection(String config, String address) {
      if (address == null) {
         this.parseSelection(config);
      } else {
         String section;
         // The line ids come from the "(line:...)" group of the section holding the address's
         // first three characters.
         int lineStart = (section = this.findLineSection(config, address)).indexOf("(line:");
         MenuPanel2.lineIds = section.substring(lineStart + 6, section.indexOf(")", lineStart));
         String[] entries = Tokenizer2.split(section, "|[");
         String prefix = address.substring(0, 3);
         // Defaults to entry 1 when no entry matches; the decrement compensates for a leading
         // header piece that the split produces before the first entry.
         int found = 1;

         for(int entry = 0; entry < entries.length; ++entry) {
            if (entries[entry].substring(1).startsWith(prefix)) {
               found = entry;
               break;
            }
         }

         if (!entries[0].startsWith("|[")) {
            --found;
         }

         MenuPanel2.selectedLines = Tokenizer2.split(MenuPanel2.lineIds, ",")[found];
         MenuPanel2.showLineMenu(null);
      }

   }

   private String findLineSection(String config, String address) {
      // A match at index 0 does not count; otherwise each referenced settings entry is searched
      // recursively, and the original config is returned when nothing matches.
      if (config.indexOf(address.substring(0, 3)) > 0) {
         return config;
      } else {
         String[] keys = extractBracketed(config);

         for(int i = 0; i < keys.length; ++i) {
            String section;
            if ((section = this.findLineSection((String)GameCanvas2.settings.get(keys[i], 0), address)).indexOf(address.substring(0, 3)) > 0) {
               return section;
            }
         }

         return config;
      }
   }

   private static String[] extractBracketed(String text) {
      Vector parts = new Vector();

      int open;
      int close;
      for(int from = 0; (open = text.indexOf("\u001c", from)) >= 0 && (close = text.indexOf("]", open)) >= 0; from = close + 1) {
         parts.addElement(text.substring(open + 1, close));
      }

      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   private void parseSelection(String config) {
      String weights = extractBetween(config, "(level:");
      int choice = this.pickWeightedIndex(weights);
      String segment = pickSegment(config, choice);
      // A segment starting with "[" names another settings entry whose config is searched again;
      // otherwise the address is read before "]" and the server name after it.
      if (segment.startsWith("[")) {
         String key = segment.substring(1, segment.indexOf(93));
         this.parseSelection((String)GameCanvas2.settings.get(key, 0));
      } else {
         int close = segment.indexOf(93);
         serverName = segment.substring(close + 1);
         GameCanvas2.serverAddr = segment.substring(1, close);
         String lines = extractBetween(config, "(line:");
         // The line count is the character length of the chosen comma token; with "1111,11" and
         // choice 1 it is 2, so lineIndex is 0 or 1.
         int lineCount = Tokenizer2.split(lines, ",")[choice].length();
         lineIndex = Math.abs(this.random.nextInt() % lineCount);
      }

   }

   private static String extractBetween(String text, String marker) {
      int start = text.indexOf(marker);
      int end = text.indexOf(")", start);
      // Returns null when the marker is missing or nothing lies before ")"; "(level:231)" gives
      // "231".
      return start >= 0 && end > start + marker.length() ? text.substring(start + marker.length(), end) : null;
   }

   private static String pickSegment(String text, int index) {
      String[] segments;
      // Pieces after the first ">" are split on "|["; when the first piece holds "]" past position
      // 0 it is entry 0, otherwise it is skipped as a header.
      return (segments = Tokenizer2.split(text.substring(text.indexOf(">") + 1), "|["))[0].indexOf(93) > 0 ? segments[index] : segments[index + 1];
   }

   // each digit is the weight of its position; all zero means a uniform pick
   private int pickWeightedIndex(String weights) {
      // For "231" the total is 6 and r is 0 to 5: r 0-1 gives 0, r 2-4 gives 1, and 5 gives 2. A
      // null string gives 0.
      if (weights != null) {
         int total = 0;

         int i;
         for(i = 0; i < weights.length(); ++i) {
            total += weights.charAt(i) - 48;
         }

         if (total == 0) {
            i = weights.length();
            return Math.abs(this.random.nextInt() % i);
         }

         i = Math.abs(this.random.nextInt() % total);
         int sum = 0;

         for(int j = 0; j < weights.length(); ++j) {
            if ((sum += weights.charAt(j) - 48) > i) {
               return j;
            }
         }
      }

      return 0;
   }

   private void bobIsland(Graphics graphics) {
      if (this.coverTimer > 24) {
         this.coverTimer = 0;
      } else {
         ++this.coverTimer;
      }

      // The island moves down from y 95 to 106, then back up from 107 to 94 as the timer runs from
      // 12 to 25.
      if (this.coverTimer < 12) {
         graphics.drawImage(this.islandImage, 10, 95 + this.coverTimer, 0);
      } else {
         graphics.drawImage(this.islandImage, 10, 95 + (24 - this.coverTimer), 0);
      }

   }

   private void drawBackground(Graphics graphics) {
      graphics.drawImage(this.backImage, 0, 0, 0);
      // Anchors 40 (BOTTOM|RIGHT) and 36 (BOTTOM|LEFT) place two cloud copies that meet at
      // cloudOffset. It slides 5 pixels per frame and jumps back to the screen width once it falls
      // below the width minus the image width.
      graphics.drawImage(this.cloudImage, this.cloudOffset, GameCanvas2.screenHeight - 5, 40);
      graphics.drawImage(this.cloudImage, this.cloudOffset, GameCanvas2.screenHeight - 5, 36);
      this.cloudOffset -= 5;
      if (this.cloudOffset < GameCanvas2.screenWidth - this.cloudImage.getWidth()) {
         this.cloudOffset = GameCanvas2.screenWidth;
      }

   }

   private void drawLogoBanner(Graphics graphics, int x, int y) {
      graphics.drawImage(this.wordImage, x + 8, y + 53, 0);
      // With x 18 the strip shows while its offset is below 152 and resets after passing 262, so
      // it restarts from 270.
      if (x + this.stripOffset < 170) {
         graphics.drawImage(this.lightImage, x + this.stripOffset, y + 50, 0);
      }

      graphics.drawImage(this.logoImage, x, y, 0);
      this.stripOffset += 15;
      if (x + this.stripOffset > 280) {
         this.stripOffset = 0;
      }

   }

   /**
    * Repeats the static initializer: reports the class load and sets genderChoice to 1.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("");
      genderChoice = 1;
   }

   /**
    * Restores every static field, but sets genderChoice to 0 where the initializer sets 1.
    */
   public static void staticSuperCleaningRoutine() {
      state = 0;
      menuIndex = 0;
      genderChoice = 0;
      waitingSetup = false;
      lineIndex = 0;
      serverName = null;
   }

   static {
      // Sets genderChoice to 1 when the class is loaded, matching staticClinitSuperClone.
      MultiME.classLoaded("");
      genderChoice = 1;
   }
}
