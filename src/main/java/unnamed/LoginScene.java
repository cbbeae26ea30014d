/*
 * Runs the login and title screen: it draws animated cover art, handles a five-item main menu, and
 * steps through login, server line choice and character choice or creation. The static mode field
 * picks the current stage. transform acts on key codes for that stage, and transformAll turns
 * touches into transform calls. encode feeds each string in a shared message vector to
 * processCommand, which changes mode and posts replies through GameCanvas statics such as
 * messages, settings, startupArgs and messageTimer. render draws the current stage; the character
 * pictures come from menuItems and the positions from actorPos.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class LoginScene implements Renderer
{
  /**
   * Current stage. 0 is the main menu; the other values are the MODE_ constants below. It is
   * static, so both the constructor and staticSuperCleaningRoutine reset it.
   */
  public static int mode = 0;
  
  /**
   * Stage showing up to three server-sent characters as a rotating carousel.
   */
  public static final int MODE_SHOW_MENU = 80;
  
  /**
   * Stage choosing between the two login modes, LOGIN_MODE_GUEST and LOGIN_MODE_VIP1.
   */
  public static final int MODE_SELECT_OK = 100;
  
  /**
   * Stage choosing between two placeholder characters, ending in either the name prompt or a slot
   * number.
   */
  public static final int MODE_EMPTY1 = 60;
  
  /**
   * render draws this stage the same way as MODE_EMPTY1.
   */
  public static final int MODE_EMPTY2 = 110;
  
 
  /**
   * Main-menu cursor row, 0 to 4. Key handling wraps it at both ends.
   */
  public static int menuIndex = 0;
  
  public Image coverBack;
  public Image coverLogo;
  public Image coverLight;
  public Image coverWord;
  public Image coverMenu;
  
  
  /**
   * Horizontal offset of the light sweep in drawLogo. It grows by 15 each frame and returns to 0
   * after passing 280.
   */
  public int scrollX = 0;
  public Image coverCloud;
  /**
   * Frame counter for the island bob in animateBob, cycling from 0 to 25.
   */
  public int bobTimer;
  public Image coverFree;
  /**
   * Left anchor of the scrolling cloud strip, moved 5 pixels left each frame by scrollBackground.
   */
  public int cloudX;
  public Random random = new Random();
  
  /**
   * Stores x,y pairs for actors 0 to 2: actor n has x at index 2n and y at index 2n+1. The
   * constructor allocates it again.
   */
  public int[] actorPos = new int[6];
  /**
   * Vertical direction for each actor in drawCharacter. true moves the actor up (y decreases);
   * false moves it down.
   */
  public boolean[] actorDir;  
  
  /**
   * Set when a stored "usr" value exists and does not start with '\037'. render then shows the
   * quick-enter image instead of the register image, and showConnectionInfo adds the stored
   * credentials.
   */
  public boolean hasAccount = false;
  
  /**
   * Text before the first '.' of the version string, drawn at the top-right corner of the main
   * menu.
   */
  public String serverName = null;
   
  public Image regist;
  public Image cursor;
  public Image quickEnter;
  public Image cloud;
  
  
  /**
   * Three character slots. In the two-choice stages only slots 0 and 1 are filled. A null slot is
   * drawn with no sprite.
   */
  public ResourceLoader menuItems[];
  /**
   * In the two-choice stages this is flipped between 0 and 1 by XOR. In MODE_SHOW_MENU it runs
   * from 0 to menuSize-1 and wraps.
   */
  public int selectedIndex;
  /**
   * Value of selectedIndex saved when a carousel rotation ends. During the next rotation it marks
   * which actors start where.
   */
  public int rotateBase;
  
  
  /**
   * Pixel spacing between main-menu rows. The cursor drawing and the touch row lookup both use it.
   */
  static final int STEP = 21;
  /**
   * Field initializers run before the constructor body, so midY and lowerY come from screenHeight
   * before the constructor forces it to 320. With 320 they are 160 and 240.
   */
  public int midY = GameCanvas.screenHeight / 2;
  public int lowerY = (3 * GameCanvas.screenHeight) / 4;
  
  public static int loginMode;
  
  public static final int LOGIN_MODE_GUEST = 1;
  public static final int LOGIN_MODE_VIP1 = 2;
  
  /**
   * True from a submitted logon form until a "setted" message arrives. While true, processCommand
   * pushes the borough text back instead of picking a line, and selectLine logs in directly.
   */
  public static boolean waitingLogin = false;
  
  
  public static int lineIndex;
  
  public static String serverTitle;
  
  static {
    MultiME.classLoaded("");
    loginMode = LOGIN_MODE_GUEST;
  }
  
  /**
   * Builds the scene: loads the cover images, fixes the screen to 240x320, checks for a stored
   * account and resets the static stage and cursor.
   */
  public LoginScene() {
    
    String[] ss = { 
      "", "", "", "" };
    this.lastMenuIndex = 0;
    if (this.serverName == null) {
      
      // Expects a dot in the version text; for example "2.5.1" gives "2".
      String version = GameCanvas.getVersionString(null);
      int intI = version.indexOf(".");
      this.serverName = version.substring(0, intI);
    } 
    
    this.coverIsland = GameCanvas.loadImage("cgIsland");
		this.coverCloud = GameCanvas.loadImage("cgCloud");
		this.coverFree = GameCanvas.loadImage("cgFree");
		this.coverMenu = GameCanvas.loadImage("coverMenu");
    this.regist = GameCanvas.loadImage("regist");
    this.quickEnter = GameCanvas.loadImage("quickEnter");
    this.cursor = GameCanvas.loadImage("");
		this.coverBack = GameCanvas.loadImage("cgBack"); //background
		this.coverLight = GameCanvas.loadImage("cgLight");
    this.coverWord = GameCanvas.loadImage("cgWord");
    this.coverLogo = GameCanvas.loadImage("cgLogo");
    this.actorPos = new int[6];
    this.actorDir = new boolean[3];
    // This runs after midY and lowerY were computed, so those two fields keep the earlier height.
    GameCanvas.screenWidth = 240;
    GameCanvas.screenHeight = 320;
    // Actor 1 starts moving up while actor 0 starts moving down, so the two characters bob out of
    // step.
    this.actorDir[1] = true;
    this.cloud = GameCanvas.loadImage("cloud");
      
      
    
    String account = (String)GameCanvas.settings.get("usr", GameCanvas.frameCounter); 
    if (account != null && account.charAt(0) != '\037')
    {
      this.hasAccount = true;
    }

    
    // Without an account the actors get their standing positions now. Otherwise they stay at 0
    // until resetMenu or the name step resets them.
    if (!this.hasAccount) {
      resetPositions();
    }

    
    this.menuItems = new ResourceLoader[3];
    
    // The statics keep their values across instances, so a new scene always starts on the main
    // menu's first row.
    mode = 0;
    menuIndex = 0;
  }
  
  /**
   * Handles one key press for the current stage and always returns -1000. Mapped codes 1 and 2
   * move the cursor back, 5 and 6 move it forward, and 8 or raw -6 confirm. Raw -7 cancels.
   */
  public final int transform(int keyCode) {
    if (keyCode == -1000) {
      return -1000;
    }
    int mapKey = (keyCode == -1000) ? -1000 : GameCanvas.mapKeyCode(keyCode);
    if (mode == 0) {
      if (mapKey == 2 || mapKey == 1) {
          --menuIndex;
          if (menuIndex < 0)
          {
            // Moving back from row 0 wraps to row 4.
            menuIndex = 4;
          }
      } else if (mapKey == 5 || mapKey == 6) {
          ++menuIndex;
          if (menuIndex > 4)
          {
            menuIndex = 0;
          }
      } else if (mapKey == 8 || keyCode == -6) {
        
          if (menuIndex == 0)
          {
           
            
            // Clearing startupArgs makes the later "<r>finish_getua" branch choose a random line
            // instead of a known city.
            GameCanvas.startupArgs = null;
            showConnectionInfo();
          }
          else if (menuIndex == 1)
          {
           
            
            GameCanvas.startupArgs = null;
            String str3 = "<input2(x:\u001b<logon)(t:\u7528\u6237\u767b\u5f55)>\u7528\u6237\u540d";
            String account = (String)GameCanvas.settings.get("usr", GameCanvas.frameCounter);
            String pwd = (String)GameCanvas.settings.get("pwd", GameCanvas.frameCounter);
            // A stored account pre-fills the form with its name and password; otherwise only the
            // password field is added. processCommand's "<logon" branch handles what the form
            // returns.
            if (account != null && account.charAt(0) != '\037')
            {
              str3 = new StringBuffer().append(str3).append("\u001d").append(account).append("\u001e\u5bc6\u7801\u001d").append(pwd).toString();
            } else {
              
              str3 = new StringBuffer().append(str3).append("\u001e\u5bc6\u7801").toString();
            } 
            String text = new StringBuffer().append(str3).append("").toString();
            GameCanvas.messages.addElement(text);
          }
          else if (menuIndex == 2)
          {
           
            
            byte gameData[] = GameCanvas.readResource("/t/help.dat");
            // The help resource is XOR-chained with the low byte of its own length as the key
            // before UTF-8 decoding. A decoding failure is only printed, so the help text is not
            // shown.
            GameCanvas.xorChain(gameData, (byte)(gameData.length & 0xFF));
            try {
              String str = new String(gameData, "UTF-8");
              GameCanvas.gameView.sendText(new StringBuffer().append("").append(str).toString());
            }
            catch (Exception exception) {
              exception.printStackTrace();
            }
          
          }
          else if (menuIndex == 3)
          {
           
            
            // Builds a menu with the current settingLevel preselected. The loop below appends five
            // numbered options, [0] to [4].
            String str2 = new StringBuffer().append("<menu(b)(sel:").append(GameCanvas.settingLevel).append(")(x:\u001b<setting)>\u001b0请设置网络。尝试以下各种连接方式，无任何额外费用").toString();
            String[] strings = {
              "代理连接1", "代理连接2", "直接连接1", "直接连接2", "自动选择" };
            for (int i = 0; i < strings.length; ++i) {
              str2 = new StringBuffer().append(str2).append("|[").append(i).append("]").append(strings[i]).toString();
            } 
            GameCanvas.gameView.sendText(str2);
          }
          else if (menuIndex == 4)
          {
           
            
            new QuitScreen();
          }
      } 
    } else if (mode == MODE_EMPTY1) {
      if (mapKey == 2 || mapKey == 5 || mapKey == 1 || mapKey == 6) {
          // Any of the four direction codes switches between the two characters.
          selectedIndex ^= 0x1;
      } else if (keyCode == -6 || mapKey == 8) {
          String.valueOf(this.menuItems[selectedIndex].spriteId);
          // With a name already created, the 1-based slot (1 or 2) is sent and the menu returns to
          // stage 0. Otherwise a name box opens, and its reply reaches processCommand's "<name"
          // branch.
          if (nameCreated) {
            GameCanvas.sendCommand(new StringBuffer().append("").append(selectedIndex + 1).toString());
            mode = 0;
            GameCanvas.messageTimer = 60;
          } else {
            GameCanvas.sendCommand("\u001b<input(box)(x:\u001b<name)(8)>\u8bf7\u8f93\u5165\u89d2\u8272\u540d(2~8\u5b57)");
          }
      } else if (keyCode == -7 && pendingData != null)
      {
        loadMenu(pendingData);
      }
    } else if (mode == MODE_SHOW_MENU) {
      if (mapKey == 2) {
        // Moves are accepted only when delay is 0, that is, after render has counted down the
        // previous 9-frame rotation. nod tells render which way to rotate.
        if (delay == 0) {
          --this.selectedIndex;
          delay = 9;
          nod = false;
          // Moving back from 0 with menuSize 3 wraps to 2.
          if (this.selectedIndex < 0) this.selectedIndex = this.menuSize - 1;
        } 
      } else if (mapKey == 5) {
        if (delay == 0) {
          ++this.selectedIndex;
          delay = 9;
          nod = true;
          if (this.selectedIndex >= this.menuSize) this.selectedIndex = 0;
        } 
      } else if (keyCode == -6 || mapKey == 8) {
        // An empty slot or a blank label opens character creation instead of entering the game.
        if (this.menuItems[this.selectedIndex] == null || "".equals(this.menuItems[this.selectedIndex].labelLines[0])) {
          
          resetMenu();
        } else {
          
          mode = MODE_SHOW_MENU;
          layoutMenu();
      // Posts a menu whose action is "selectChar" plus the 1-based slot; processCommand's
      // "selectChar" branch handles it.
      GameCanvas.messages.addElement(new StringBuffer().append("<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar").append(this.selectedIndex + 1).append("]\u8fdb\u5165\u89d2\u8272").append(this.selectedIndex + 1).append("").toString());
        }
      
      }
      else if (keyCode == -7) {
        
        // Cancel clears the pending network state and the saved charset message, then returns to
        // the main menu.
        GameCanvas.lastString = "";
        GameCanvas.pendingFlag = 0;
        mode = 0;
        this.pendingData = null;
      }
    
    }
    else if (mode == MODE_SELECT_OK) {
      if (mapKey == 2 || mapKey == 5 || mapKey == 1 || mapKey == 6) {
        selectedIndex ^= 0x1;
      } else if (keyCode == -6 || mapKey == 8) {
        // Slot 0 chooses guest login and slot 1 chooses VIP1; both then send the login and start
        // overlay phase 1.
        if (selectedIndex == 0) {
          loginMode = LOGIN_MODE_GUEST;
          
          GameCanvas.sendLogin();
          GameCanvas.instance.overlay.startPhaseFlagged(1, false);
        } else if (selectedIndex == 1) {
          loginMode = LOGIN_MODE_VIP1;
          
          GameCanvas.sendLogin();
          GameCanvas.instance.overlay.startPhaseFlagged(1, false);
        } 
      } else if (keyCode == -7) {
        GameCanvas.sendCommand("\u001bback");
      } 
    }  
    return -1000;
  }









  
  /**
   * Turns a touch at (touch[0], touch[1]) or a pending drag into transform calls. A handled touch
   * returns null.
   */
  public final int[] transformAll(int[] touch) {
    if (touch != null) {
      if (mode == 0) {
        if (GameCanvas.isInside(touch, 140, 200, 80, 305)) {
          // Row comes from the touch height: for example y=245 gives (245-200)/21 = 2, the help
          // row. The result is capped at 4.
          menuIndex = (touch[1] - 200) / STEP;
          if (menuIndex > 4) menuIndex = 4; 
          // A first tap on a row only moves the cursor there; a second tap on the same row
          // confirms it.
          if (lastMenuIndex != menuIndex) {
            lastMenuIndex = menuIndex;
          } else {
            transform(-6);
          }
        } 
      } else {
        if (GameCanvas.isInLeftButton(touch)) {
          transform(-6); return null;
        } 
        if (GameCanvas.isInRightButton(touch)) {
          transform(-7); return null;
        } 
      } 
      return null;
    } 
    if (GameCanvas.dragPos != null) {
      // A drag in the main menu confirms the current row only after more than 7 idle ticks and
      // when no windows are open. Clearing dragPos and idleTicks then stops it from firing again.
      if (mode == 0 && GameCanvas.isInside(GameCanvas.dragPos, 3, 180, 82, 315) && GameCanvas.idleTicks > 7 && GameCanvas.gameView.windows.size() == 0) {
        transform(-6);
        GameCanvas.dragPos = null;
        GameCanvas.idleTicks = 0;
      } 
      return null;
    } 
    return touch;
  }
  
  /**
   * Row of the previous touch, used to tell a select tap from a confirm tap.
   */
  public int lastMenuIndex = 0;

  
  public String playerName;
  
  /**
   * Last charset message shown, kept so the character list can be rebuilt. It is cleared when the
   * list is cancelled.
   */
  public String pendingData;
  
  /**
   * Frames left in the carousel rotation; render counts it down.
   */
  public int delay;
  
  /**
   * Rotation direction: true after moving to the next item, false after moving to the previous
   * one.
   */
  public boolean nod;
  
  /**
   * Frames left in the highlighted character's action animation. drawCharacter lets it fall to -20
   * before restarting it.
   */
  public int textRemain;
  
  public int textLength;
  /**
   * Number of carousel positions; loadMenu always sets it to 3.
   */
  public int menuSize;
  
  public boolean nameCreated;
  
  
  /**
   * Sends each String message to processCommand and skips arrays. A result of 0 keeps the element
   * and moves on. A non-zero result removes the element without moving the index, so the next
   * element shifts into place. A negative result stops the walk and is returned.
   */
  public final byte encode(Vector messages) {
    int index = 0; 
    while (index < messages.size()) {
      
      Object obj = messages.elementAt(index);
      byte u = 0;
      if (!obj.getClass().isArray()) {
        u = processCommand((String)obj);
      }
      if (u == 0) {
        ++index;
        continue;
      } 
      // Checks the size again before removing, in case the vector shrank while the message was
      // handled.
      if (messages.size() > index) {
        messages.removeElementAt(index);
      }
      if (u < 0) return u; 
    } 
    return 0;
  }

  
  /**
   * Chooses a branch by message prefix. Returning 1 consumes the message; returning 0 leaves it in
   * the vector for other handlers.
   */
  private byte processCommand(String s)
  {
    if (s.startsWith("<logon"))
    {
      int spliter = s.indexOf('\u001e');
      if (spliter == -1)
      {
        mode = 0;
      }
      else
      {
        String userName = s.substring("<logon".length(), spliter);
        String password = s.substring(spliter + 1);
        if (userName.length() == 0 || password.length() == 0)
        {
          mode = 0;
        }
        else
        {
          // Keeps the new credentials in sessionCache and marks the login as pending before
          // sending "<getua>0".
          GameCanvas.sessionCache.put("usr", userName);
          GameCanvas.sessionCache.put("pwd", password);
          waitingLogin = true;
          
          GameCanvas.messages.addElement("<getua>0");
          GameCanvas.messageTimer = 60;
        }
      }
     return 1;}
    if (s.startsWith("<r>charset")) {
      
      loadMenu(s);
      GameCanvas.messageTimer = -1;
      return 1;
    } else if (s.startsWith("<r>cnt")) {
      
      
      GameCanvas.messageTimer = -1;
      return 1;
    } else if (s.startsWith("<r>finish_getua")) {
      if (GameCanvas.startupArgs != null) {
        String borough = (String)GameCanvas.settings.get("borough", GameCanvas.frameCounter);
        selectServerLine(borough, GameCanvas.startupArgs);
      } else {
        if (waitingLogin) {
          String borough = (String)GameCanvas.settings.get("borough", GameCanvas.frameCounter);
          GameCanvas.messages.addElement(borough);
          return 1;
        } 
        String borough = (String)GameCanvas.settings.get("borough", GameCanvas.frameCounter);
          selectServerLine(borough, null);
          GameCanvas.sendCommand(new StringBuffer().append("\u001bselectLine").append(lineIndex + 1).toString());
      } 
      return 1;
    } else if (s.startsWith("<r>create")) {
      resetMenu();
      GameCanvas.messageTimer = -1;
      if (s.indexOf("") > 0) {
        nameCreated = true;
      }
      return 1;
    } else if (s.startsWith("<name")) {
      if (s.length() > 5) {
        playerName = s.substring(5);
        GameCanvas.sendCommand(new StringBuffer().append("<create>").append(selectedIndex + 1).append(":").append(playerName).toString());
        mode = MODE_EMPTY1;
        resetPositions();
        GameCanvas.messageTimer = 60;
        GameCanvas.instance.overlay.startPhaseFlagged(1, false);
      } else {
        
        resetMenu();
      } 
      return 1;
    } else if (s.startsWith("sendData1")) {
      GameCanvas.sendLogin();
      return 1;
    } else if (s.startsWith("sendData2")) {
      GameCanvas.sendLogin();
      return 1;
    } else if (s.startsWith("back")) {
      mode = 0;
      return 1;
    } else if (s.startsWith("setted")) {
      // With no stored name or password, the view is rebuilt and the timers restarted. Otherwise
      // the last city, server title and line are restored, and a menu offering them is posted; its
      // action is sendData2.
      waitingLogin = false;
      String userName = (String)GameCanvas.settings.get("usr", 0);
      String password = (String)GameCanvas.settings.get("pwd", 0);
      if (userName == null || password == null) {
        GameCanvas.gameView.ready = false;
        GameCanvas.gameView.windows.removeAllElements();
        GameCanvas.gameView.sendText("");
        ((MenuPanel)GameCanvas.gameView.windows.firstElement()).buttons = null;
        GameView.refreshView(null);
        GameCanvas.messageTimer = 1;
        GameCanvas.countdown = 200;
        return 1;
      } 
      GameCanvas.startupArgs = (String)GameCanvas.settings.get("cityID", GameCanvas.frameCounter);
      serverTitle = (String)GameCanvas.settings.get("server", GameCanvas.frameCounter);
      // The stored line must parse as an int, or parseInt throws.
      lineIndex = Integer.parseInt((String)GameCanvas.settings.get("line", GameCanvas.frameCounter));
      GameCanvas.messages.addElement(new StringBuffer().append("<menu(b)>选择服务器|[\u001bsendData2]上次登录的").append(serverTitle).append(lineIndex).append("").toString());
      return 1;
    } else if (s.startsWith("selectLine")) {
      // The line number follows the 10-character "selectLine" prefix; startupArgs must hold at
      // least four characters.
      lineIndex = Integer.parseInt(s.substring(10));
      // the fourth character of the city id encodes the line number
      char newNode = (char)((lineIndex >= 10) ? (97 + lineIndex - 10) : (48 + lineIndex));
      char[] pathChars = GameCanvas.startupArgs.toCharArray();
      pathChars[3] = newNode;
      GameCanvas.startupArgs = new String(pathChars);
      String userName = (String)GameCanvas.settings.get("usr", 0);
      String password = (String)GameCanvas.settings.get("pwd", 0);
      // Without a pending form login and without stored credentials, the user first picks a login
      // mode in MODE_SELECT_OK. Otherwise the login is sent at once.
      if (!waitingLogin && (userName == null || password == null)) {
        resetMenu();
        mode = MODE_SELECT_OK;
      } else {
        GameCanvas.sendLogin();
      } 
      return 1;
    }
    else if (s.startsWith("updateLine")) {
      GameView.refreshView(null);
      GameCanvas.messageTimer = 1;
    } else if (s.startsWith("selectChar")) {
      // Sends "<enter>" with the slot digits after the 10-character prefix, then returns 0 so the
      // message stays in the vector.
      GameCanvas.sendCommand(new StringBuffer().append("<enter>").append(s.substring(10)).toString());
      GameCanvas.instance.overlay.startPhaseFlagged(1, false);
      return 0;
    } 
    
    return 0;
  }



  
  /**
   * Posts an info dialog whose confirm action is "<getua>0". It shows the stored credentials when
   * present and the current connection label.
   */
  private void showConnectionInfo()
  {
    StringBuffer sb = new StringBuffer("<pmg(x:\u001b)(c:[<getua>0]{ok}\u786e\u5b9a|[back]{del}\u8fd4\u56de)>");
    if (hasAccount)
    {
      sb.append("您当前的用户名是：\u001b3");
      sb.append(GameCanvas.settings.get("usr", GameCanvas.frameCounter));
      sb.append("\u001b0，密码是：\u001b3");
      sb.append(GameCanvas.settings.get("pwd", GameCanvas.frameCounter));
      sb.append("\u001b0。");
    }

    
    sb.append("您当前的连接方式是：\u001b3");
    String[] ways = {
      "代理连接1", "代理连接2", "直接连接1", "直接连接2" };

    
    // Only values 0 to 3 index the four labels. Any other value, such as 4 or -1, is rewritten to
    // 2 in GameCanvas itself.
    if (GameCanvas.settingLevel < 0 || GameCanvas.settingLevel > 3) GameCanvas.settingLevel = 2;

    
    sb.append(ways[GameCanvas.settingLevel]);
    sb.append("\u001b0，如果此连接无法进入游戏，请在网络设置中尝试更换其他连接方式。");
    GameCanvas.messages.addElement(sb.toString());
  }



  
  /**
   * Replaces the slots with two blank-label placeholders using sprite ids 19 and 18 and empty
   * frame data. It then enters MODE_EMPTY1 with slot 0 selected and the actors at their standing
   * positions.
   */
  private void resetMenu()
  {
    this.menuItems = new ResourceLoader[3];
    int anim[] = {}, animList[] = {};
    this.menuItems[0] = createMenuItem("", 19, anim);
    this.menuItems[1] = createMenuItem("", 18, animList);
    this.selectedIndex = 0;
    mode = MODE_EMPTY1;
    resetPositions();
  }



  /**
   * Builds up to three carousel slots from a charset message after skipping its first 12
   * characters. Entries are split on "|", and each has the form "[tag]count,v1,...:name". For
   * example "[7]2,19,4:Hero" gives tag "7", frame data [19,4], sprite 19 and name "Hero". Slots
   * left empty stay null.
   */
  private void loadMenu(String text)
  {
    this.pendingData = text;
    this.menuItems = new ResourceLoader[3];
    int index = 0;
    text = text.substring(12);
    String ss[] = TextTokenizer.split(text, "|");
    for (int i = 0; i < ss.length; ++i) {
      int j = ss[i].indexOf(']');
      String tag = ss[i].substring(1, j);
      ss[i] = ss[i].substring(j + 1);
      j = ss[i].indexOf(':');
      String name = ss[i].substring(j + 1);
      int anim[] = parseIntList(ss[i].substring(0, j));
      this.menuItems[index] = createMenuItem(name, anim[0], anim);
      this.menuItems[index].tag = tag;
      ++index;
    } 
    this.menuSize = 3;
    this.selectedIndex = 0;
    mode = MODE_SHOW_MENU;
    this.rotateBase = 0;
    layoutMenu();
  }

  
  /**
   * The first number is the list length. Empty fields stay 0, so "3,5,,7" gives [5,0,7].
   */
  private static int[] parseIntList(String text) {
    String custom[] = TextTokenizer.split(text, ",");
    int anim[] = new int[Integer.parseInt(custom[0])];
    for (int i = 0; i < anim.length; ++i) {
      if (custom[i + 1] != null && custom[i + 1].length() != 0)
      {
        anim[i] = Integer.parseInt(custom[i + 1]);
      }
    } 
    return anim;
  }

  
  /**
   * The sprite id is cast to short. When npcId falls outside 0 to 4096 it is masked to its low 12
   * bits; for example 4097 becomes 1.
   */
  private static ResourceLoader createMenuItem(String name, int spriteId, int anim[]) {
    ResourceLoader animTheme = new ResourceLoader();
    animTheme.placed = true;
    animTheme.setLabel(name, 1);
    animTheme.spriteId = (short)spriteId;
    if (anim != null) {
      animTheme.frameData = anim;
    }
    animTheme.facing = 1;
    if (animTheme.npcId < 0 || animTheme.npcId > 4096) {
      animTheme.npcId &= 0xFFF;
    }
    return animTheme;
  }


  
  /**
   * Draws the current stage. Anchor values follow MIDP Graphics: 17 is TOP|HCENTER, 24 is
   * TOP|RIGHT, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
   */
  public final void render(Graphics g) {
    // While any window is open outside the carousel, only the background, the island and a tiled
    // overlay are drawn.
    if (GameCanvas.gameView.windows.size() > 0 && mode != MODE_SHOW_MENU) {
      
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

      //draw background
      scrollBackground(g); 
      animateBob(g);

      GameCanvas.instance.fillTiled(g, "", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      
      return;
    } 
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    
    if (mode == 0) {
      //draw background
      scrollBackground(g); 
      //draw logo
      drawLogo(g, 18, 0);
      animateBob(g);

      g.drawImage(this.coverFree, 0, GameCanvas.screenHeight - 5, 36);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // The cursor steps 21 pixels per row; row 2 puts it at y=234.
      g.drawImage(this.cursor, 180, 192 + menuIndex * STEP, 17);
      //draw enter text
      if (hasAccount) {
        g.drawImage(this.quickEnter, 180, 200, 17);
      } else {
        g.drawImage(this.regist, 180, 200, 17);
      } 
      //draw menu
      g.drawImage(this.coverMenu, 180, 221, 17);
      
      GameCanvas.drawOutlinedText(g, new StringBuffer().append("").append(this.serverName).toString(), GameCanvas.screenWidth - 3, 3, 24);
      return;
    } 
    
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    scrollBackground(g); 
    animateBob(g);
    if (mode == MODE_EMPTY1 || mode == MODE_EMPTY2) {
      int tw, y;
      
      // With height 320 this is 160-96 = 64, and the title frame starts at 39.
      y = GameCanvas.screenHeight / 2 - GameCanvas.screenHeight * 3 / 10;
      tw = GameCanvas.font.stringWidth("按上下键选择男女 ");
      GameCanvas.instance.drawButtonFrame(g, (GameCanvas.screenWidth - tw - 10) / 2, y - 25, tw + 10, 30);
      
      GameCanvas.drawTextLine(g, GameCanvas.screenWidth / 2, y - 22, "按上下键选择男女 ", 16777215, 17);
      // The selected actor is drawn with usedraw true, so only it gets the bubble, label and
      // action animation. Slot 0 sits at lowerY and slot 1 at midY.
      if (this.selectedIndex == 0) {
        drawCharacter(g, 1, 20, 3, 1, this.midY + 3, this.midY - 3, 4, false);
        drawCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
      } else {
        drawCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
        drawCharacter(g, 1, 20, 3, 1, this.midY + 3, this.midY - 3, 4, true);
      } 
      
      if (this.pendingData == null) {
        GameCanvas.instance.drawSoftKeys(g, "", null, false);
      } else {
        
        GameCanvas.instance.drawSoftKeys(g, "", "", false);
      } 
    } else if (mode == MODE_SHOW_MENU) {
      
      int y = GameCanvas.screenHeight / 2 - GameCanvas.screenHeight * 3 / 10;
      int tw = GameCanvas.font.stringWidth(new StringBuffer().append("").append(serverTitle).append(lineIndex).append("").toString());
      int tw2 = GameCanvas.font.stringWidth("");
      int tw3 = (tw > tw2) ? tw : tw2;
      int th = GameCanvas.fontHeight * 2 + 10;
      GameCanvas.instance.drawButtonFrame(g, (GameCanvas.screenWidth - tw3 - 10) / 2, y - 25, tw3 + 10, th);

      GameCanvas.drawTextLine(g, GameCanvas.screenWidth / 2, y - 20, new StringBuffer().append("").append(serverTitle).append(lineIndex).append("").toString(), 16777215, 17);
      
      GameCanvas.drawTextLine(g, GameCanvas.screenWidth / 2, y - 20 + GameCanvas.fontHeight, "", 16777215, 17);


      // Each rotation frame moves the actors along two parabolas that meet the layoutMenu
      // positions. With 240x320, the lower arc is y=175-k*k/20 and the upper arc is y=85+k*k/20.
      // At k=30 both give 130. Front actors move 3 pixels per frame and the back actor 6, so 9
      // frames cover about 27 and 54 pixels.
      if (delay > 0) {
        if (nod) {
          drawCharacter2(g, wrapIndex(0 + this.rotateBase, 3), 3, 3, -20, true);
          drawCharacter2(g, wrapIndex(1 + this.rotateBase, 3), 3, 3, -20, true);
          drawCharacter2(g, wrapIndex(2 + this.rotateBase, 3), 3, -6, -20, false);
        }
        else {
          drawCharacter2(g, wrapIndex(2 + this.rotateBase, 3), 3, -3, -20, true);
          drawCharacter2(g, wrapIndex(0 + this.rotateBase, 3), 3, -3, -20, true);
          drawCharacter2(g, wrapIndex(1 + this.rotateBase, 3), 3, 6, -20, false);
        } 
        --delay;
        
        // At the end of the rotation the actors snap to their exact layout. The action countdown
        // restarts from the length of frame group 20 of slot 0's sprite.
        if (delay == 0) {
          layoutMenu();
          this.rotateBase = this.selectedIndex;
          
          if (this.menuItems[0] != null) {
            
            Sprite sprite = ResourceLoader.getSprite(this.menuItems[0].spriteId);
            
            if (sprite != null) {
              this.textLength = (sprite.frames[20]).length;
              this.textRemain = this.textLength;
            } 
          } 
        } 
      } else {
        // At rest the two back actors bob between h/2-32 and h/2-27 using frame group 3. The front
        // actor bobs lower using group 20 and carries the label.
        drawCharacter(g, wrapIndex(1 + this.selectedIndex, 3), 3, 3, 1, GameCanvas.screenHeight / 2 - 27, GameCanvas.screenHeight / 2 - 32, 4, false);
        drawCharacter(g, wrapIndex(2 + this.selectedIndex, 3), 3, 3, 1, GameCanvas.screenHeight / 2 - 27, GameCanvas.screenHeight / 2 - 32, 4, false);
        drawCharacter(g, wrapIndex(0 + this.selectedIndex, 3), 20, 3, 1, GameCanvas.screenHeight / 2 + 17, GameCanvas.screenHeight / 2 + 12, 4, true);
      } 
      
      GameCanvas.instance.drawSoftKeys(g, "", "", false);

    }
    else if (mode == MODE_SELECT_OK) {

      
      int y = GameCanvas.screenHeight / 2 - GameCanvas.screenHeight * 3 / 10;
      String text = new StringBuffer().append("").append(serverTitle).append(lineIndex).append("").toString();
      int tw = GameCanvas.font.stringWidth(text);
      GameCanvas.instance.drawButtonFrame(g, (GameCanvas.screenWidth - tw - 10) / 2, y - 25, tw + 10, 30);

      GameCanvas.drawTextLine(g, GameCanvas.screenWidth / 2, y - 22, text, 16777215, 17);

      if (this.selectedIndex == 0) {
        drawCharacter(g, 1, 20, 3, 1, this.midY + 3, this.midY - 3, 4, false);
        drawCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
      } else {
        drawCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
        drawCharacter(g, 1, 20, 3, 1, this.midY + 3, this.midY - 3, 4, true);
      } 
      
      GameCanvas.instance.drawSoftKeys(g, "", "", false);
    
    }
  
  }

  
  /**
   * Here mode is an actor index that hides the static field. The actor's y moves by speed each
   * call and turns back past miny or maxy. Every neg-th frame a random x jitter of -1, 0 or 1 is
   * added.
   */
  private void drawCharacter(Graphics g, int mode, int his, int idle, int speed, int maxy, int miny, int neg, boolean usedraw) {
    int d = 0;
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    if (this.actorPos[mode * 2 + 1] < miny) {
      this.actorDir[mode - 0] = false;
    } else if (this.actorPos[mode * 2 + 1] > maxy) {
      this.actorDir[mode - 0] = true;
    } 
    if (this.actorDir[mode - 0]) {
      this.actorPos[mode * 2 + 1] = this.actorPos[mode * 2 + 1] - speed;
    } else {
      this.actorPos[mode * 2 + 1] = this.actorPos[mode * 2 + 1] + speed;
    } 
    
    if (GameCanvas.frameCounter % neg == 0)
    {
      d = random.nextInt() % 2;
    }
    int frameIndex = mode - 0;
    Sprite sprite = null;
    if (this.menuItems[frameIndex] != null && this.menuItems[frameIndex].spriteId != -1) {
      
      sprite = ResourceLoader.getSprite(this.menuItems[frameIndex].spriteId);
    } 
    
    int add = 76;
    if (usedraw) {
      
      int w = 10 + this.cloud.getWidth();

      // The bubble height grows with the sprite's height, and it is raised by the same amount so
      // its bottom stays in place.
      if (sprite != null) add = sprite.height + 10 + GameCanvas.fontHeight; 
      TextTokenizer.drawImageFrame(g, GameCanvas.cornerImage, this.actorPos[mode * 2] - this.cloud.getWidth() / 2, this.actorPos[mode * 2 + 1] - (26 + GameCanvas.fontHeight) - (add - 76), w, add);
    } 
    
    // While textRemain is positive the action group his plays frame by frame from
    // textLength-textRemain. Otherwise the idle group follows frameCounter.
    if (this.textRemain > 0 && usedraw) {
      drawFrame(g, sprite, his, this.actorPos[mode * 2] + d, this.actorPos[mode * 2 + 1], mode, this.textLength - this.textRemain);
    } else {
      drawFrame(g, sprite, idle, this.actorPos[mode * 2] + d, this.actorPos[mode * 2 + 1], mode, GameCanvas.frameCounter);
    } 
    if (usedraw) {
      
      if (this.menuItems[frameIndex] != null) {
        --this.textRemain;
        // After the action ends, the countdown runs 20 more frames below zero before the action
        // restarts.
        if (this.textRemain == -20 && sprite != null) {
          this.textLength = (sprite.frames[his]).length;
          this.textRemain = this.textLength;
        } 
        
        GameCanvas.drawOutlinedText(g, this.menuItems[frameIndex].labelLines[0], this.actorPos[mode * 2] + d + 5, this.actorPos[mode * 2 + 1] - 45 - (add - 76), 17);
      }
      else {
        
        GameCanvas.drawOutlinedText(g, "", this.actorPos[mode * 2] + d + 5, this.actorPos[mode * 2 + 1] - 30, 17);
      } 
    } 
  }
  
  /**
   * Moves an actor sideways by idle pixels and sets its y from a parabola centred on the screen's
   * middle, with speed as the divisor. usedraw picks the lower arc (true) or the upper arc
   * (false).
   */
  private void drawCharacter2(Graphics g, int mode, int his, int idle, int speed, boolean usedraw) {
    
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    this.actorPos[mode * 2] = this.actorPos[mode * 2] + idle;
    int k = this.actorPos[mode * 2] - GameCanvas.screenWidth / 2;
    if (usedraw) {
      this.actorPos[mode * 2 + 1] = k * k / speed + GameCanvas.screenHeight / 2 + 15;
    } else {
      this.actorPos[mode * 2 + 1] = -( k * k) / speed + GameCanvas.screenHeight / 2 - 75;
    } 
    int d = mode - 0;
    Sprite sprite = null;
    if (this.menuItems[d] != null && this.menuItems[d].spriteId != -1) {
      
      sprite = ResourceLoader.getSprite(this.menuItems[d].spriteId);
    } 
    
    drawFrame(g, sprite, his, this.actorPos[mode * 2], this.actorPos[mode * 2 + 1], mode, GameCanvas.frameCounter);
  }

  
  /**
   * Draws the cloud platform centred at (x, y), then the sprite offset by (5, 10) using that
   * slot's frame data.
   */
  private void drawFrame(Graphics g, Sprite sprite, int j, int x, int y, int actor, int frame) {
    g.drawImage(this.cloud, x, y, 17);
    if (sprite != null) {
      sprite.draw(g, (this.menuItems[actor - 0]).frameData, x + 5, y + 10, j, frame);
    }
  }
  
  /**
   * Subtracts size at most once, so it works for indexes below 2*size; for example wrapIndex(4, 3)
   * is 1.
   */
  private static int wrapIndex(int index, int size) {
    if (index > 0 + size - 1) index -= size; 
    return index;
  }

  
  /**
   * The selected slot goes to the front centre, the next slot to the back left and the one after
   * to the back right. With 240x320 these are (120,175), (90,130) and (150,130).
   */
  private void layoutMenu() {
    this.actorPos[wrapIndex(1 + this.selectedIndex, 3) * 2] = GameCanvas.screenWidth / 2 - 30;
    this.actorPos[wrapIndex(1 + this.selectedIndex, 3) * 2 + 1] = GameCanvas.screenHeight / 2 - 30;
    this.actorPos[wrapIndex(0 + this.selectedIndex, 3) * 2] = GameCanvas.screenWidth / 2;
    this.actorPos[wrapIndex(0 + this.selectedIndex, 3) * 2 + 1] = GameCanvas.screenHeight / 2 + 15;
    this.actorPos[wrapIndex(2 + this.selectedIndex, 3) * 2] = GameCanvas.screenWidth / 2 + 30;
    this.actorPos[wrapIndex(2 + this.selectedIndex, 3) * 2 + 1] = GameCanvas.screenHeight / 2 - 30;
  }



  
  /**
   * Centres both two-choice actors horizontally, with actor 1 at midY and actor 0 at lowerY.
   */
  private void resetPositions() {
    this.actorPos[2] = GameCanvas.screenWidth / 2;
    this.actorPos[3] = this.midY;
    this.actorPos[0] = GameCanvas.screenWidth / 2;
    this.actorPos[1] = this.lowerY;
  }







  
  /**
   * Without a server name a random line is chosen. Otherwise the list holding the name's first
   * three characters is found, and its "(line:...)" ids are stored in MenuPanel.lineIds. The
   * position of the matching entry then picks one comma-separated id group for MenuPanel.lineCodes
   * before the line menu is sent.
   */
  private void selectServerLine(final String serverList, final String serverName) {
    if (serverName == null) {
      chooseRandomLine(serverList);
      return;
    } 
    final String serverText = findServerLine(serverList, serverName);
    int i = serverText.indexOf("(line:");
    MenuPanel.lineIds = serverText.substring(i + 6, serverText.indexOf(")", i));
    String[] ss = TextTokenizer.split(serverText, "|[");
    final String serverNameShort = serverName.substring(0, 3);
    int j = 1;

    for (i = 0; i < ss.length; ++i) {
      final String compare = ss[i].substring(1);

      if (compare.startsWith(serverNameShort)) {
        j = i;
        break;
      } 
    } 
    // When the first piece is not an entry, the index is shifted down by one so it counts entries
    // only. This matches the comma-separated groups.
    if (!ss[0].startsWith("|[")) {
      --j;
    }
    MenuPanel.lineCodes = TextTokenizer.split(MenuPanel.lineIds, ",")[j];
    MenuPanel.sendLineMenu(null);
  }


  
  /**
   * A match at index 0 is not counted as found. Otherwise each tag in the list names another
   * settings list that is searched recursively. The original list is returned when nothing
   * matches.
   */
  private String findServerLine(String serverList, String serverName) {
    int i = serverList.indexOf(serverName.substring(0, 3));
    if (i > 0) return serverList;
    String[] brands = splitTags(serverList);
    for (i = 0; i < brands.length; ++i) {
      String serverText = findServerLine((String)GameCanvas.settings.get(brands[i], 0), serverName);
      if (serverText.indexOf(serverName.substring(0, 3)) > 0) {
        return serverText;
      }
    } 
    return serverList;
  }



  
  private static String[] splitTags(String text) {
    int i = 0, j = 0;
    Vector result = new Vector();
    while (true) {
      i = text.indexOf("\u001c", i);
      if (i < 0)
      {
        break;
      }
      j = text.indexOf("]", i);
      if (j < 0)
      {
        break;
      }
      result.addElement(text.substring(i + 1, j));
      i = j + 1;
    } 
    String[] parts = new String[result.size()];
    result.copyInto(parts);
    return parts;
  }
  
  /**
   * Picks a weighted entry using the "(level:...)" digits. An entry that starts with "[" names
   * another settings list, which is searched again. A normal entry "[id]title" sets startupArgs
   * and serverTitle. lineIndex is then drawn from 0 to n-1, where n is the character length of the
   * matching "(line:...)" group; for example "abc,de" at level 1 gives 0 or 1.
   */
  private void chooseRandomLine(String serverList) {
    String lineLevelArray = extractBetween(serverList, "(level:");
    final int randomLineLevel = pickWeightedIndex(lineLevelArray);
    String serverText = pickSegment(serverList, randomLineLevel);


    if (serverText.startsWith("[")) {
      String tag = serverText.substring(1, serverText.indexOf(']'));
      chooseRandomLine((String)GameCanvas.settings.get(tag, 0));
      return;
    } 
    final int i = serverText.indexOf(']');
    serverTitle = serverText.substring(i + 1);
    GameCanvas.startupArgs = serverText.substring(1, i);

    String lineIndexArray = extractBetween(serverList, "(line:");
    int lineCount = (TextTokenizer.split(lineIndexArray, ",")[randomLineLevel]).length();
    lineIndex = Math.abs(random.nextInt() % lineCount);
  }
  
  /**
   * Returns the text between the flag and the next ')'; "(level:312)" with flag "(level:" gives
   * "312". It returns null when the flag is missing or nothing lies between.
   */
  private static String extractBetween(String source, String flag) {
    final int offset = source.indexOf(flag);
    final int spliter = source.indexOf(")", offset);
    if (offset >= 0 && spliter > offset + flag.length()) {
      return source.substring(offset + flag.length(), spliter);
    } 
    return null;
  }
  
  /**
   * Skips everything up to the first '>'. When the first piece holds no ']', that piece is skipped
   * and index counts from the second piece.
   */
  private static String pickSegment(String serverList, int index) {
    serverList = serverList.substring(serverList.indexOf(">") + 1);
    String[] choices = TextTokenizer.split(serverList, "|[");
    if (choices[0].indexOf(']') > 0) return choices[index]; 
    return choices[index + 1];
  }
  
  /**
   * Each character minus '0' is a weight. For "312" the total is 6 and the threshold is 0 to 5:
   * thresholds 0 to 2 give 0, 3 gives 1, and 4 to 5 give 2. An all-zero list is picked uniformly,
   * and null gives 0.
   */
  private int pickWeightedIndex(String list) {
    if (list != null) {
      int i = 0;
      int total = 0;
      
      for (i = 0; i < list.length(); ++i) {
        total += list.charAt(i) - 48;
      }
      
      if (total == 0) {
        return Math.abs(random.nextInt() % list.length());
      }
      
      int threshold = Math.abs(random.nextInt() % total);
      int sum = 0;
    
      for (i = 0; i < list.length(); ++i) {
        sum += list.charAt(i) - 48;
        if (sum > threshold) {
          return i;
        }
      } 
    } 
    return 0;
  }
    public Image coverIsland;

    /**
     * The timer runs 1 to 25 and then 0, so the island's y rises from 95 to 106, falls from 107 to
     * 94, and returns to 95: a smooth up and down.
     */
    private void animateBob(Graphics g) {
        if (this.bobTimer > 24)
        {
          this.bobTimer = 0;
        }
        else
        {
          ++this.bobTimer;
        }
        
        if (this.bobTimer < 12)
        {
          g.drawImage(this.coverIsland, 10, 95 + this.bobTimer, 0);
        }
        else
        {
          g.drawImage(this.coverIsland, 10, 119 - this.bobTimer, 0);
        }
        
    }
    
    /**
     * Two copies of the cloud are drawn at cloudX, right- and left-anchored, so they meet at that
     * point. Once cloudX drops below screenWidth minus the cloud's width, it jumps back to
     * screenWidth.
     */
    private void scrollBackground(Graphics g)
    {

      g.drawImage(this.coverBack, 0, 0, 0);
      g.drawImage(this.coverCloud, this.cloudX, GameCanvas.screenHeight - 5, 40);
      g.drawImage(this.coverCloud, this.cloudX, GameCanvas.screenHeight - 5, 36);
      this.cloudX -= 5;
      if (this.cloudX < GameCanvas.screenWidth - this.coverCloud.getWidth()) {
        this.cloudX = GameCanvas.screenWidth;
      }
        
    }
    

    /**
     * With x=18 the light is shown for scrollX from 0 to 150 (11 frames) and hidden until 270,
     * where 288 passes 280 and resets it. That is an 18-frame cycle. The logo is drawn last, over
     * the light.
     */
    private void drawLogo(Graphics g, int x, int y)
    {

      g.drawImage(this.coverWord, x + 8, y + 53, 0); 

      if (x + this.scrollX < 170) { 
        g.drawImage(this.coverLight, x + this.scrollX, y + 50, 0);
      }

      g.drawImage(this.coverLogo, x, y, 0);
      
      this.scrollX += 15;
      if (x + this.scrollX > 280) {
        this.scrollX = 0;
      }
        
    }
    
    /**
     * Repeats the static initializer's steps.
     */
    public static void staticClinitSuperClone() {
      MultiME.classLoaded("");
      loginMode = LOGIN_MODE_GUEST;
    }
    
    /**
     * Resets every static field to its starting value, except that loginMode becomes 0 rather than
     * LOGIN_MODE_GUEST.
     */
    public static void staticSuperCleaningRoutine() {
      mode = 0;
      menuIndex = 0;
      loginMode = 0;
      waitingLogin = false;
      lineIndex = 0;
      serverTitle = null;
    }
}
