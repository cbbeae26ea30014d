/*
 * Runs a turn-based battle screen, driven by text commands and by key or touch input. encodeList
 * passes each queued command string to handleCommand, which updates the fighter list, menus and
 * settings, and turns <r>act commands into CommandRecord3 entries in actions. Each render call
 * both paints the frame and advances state: it plays every queued action through runAction and
 * playFrame, which move fighters and spawn AnimatedLabel popups into effects, and it counts down
 * the menu, bubble and damage timers. Player choices come in through mapIndex, with transformArray
 * turning touches into the same key codes, and leave as GameCore.sendCommand strings. The fighter
 * list and grid geometry are static and shared with the static helpers findPet and positionOf, so
 * a screen must have been constructed before any of them run.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * The screen is driven by render once per frame, by encodeList for incoming text commands, and by
 * mapIndex and transformArray for keys and touches.
 */
public final class BattleScreen4 implements RenderHook
{
  public int screenHeight;
  public boolean fightEnded;
  /**
   * When true, render draws HP and MP bars above every fighter. It is switched on when the command
   * menu or a target choice opens, and off once a choice is sent or playback starts.
   */
  public boolean showHpBars;
  /**
   * Pixel origin and cell size of the 22 x 26 battle grid. They are set in the constructor and
   * read by the static positionOf.
   */
  public static int offsetY;
  public static int cellWidth;
  /**
   * Every fighter on the field. It is static so that findPet and positionOf can reach it, and it
   * is null after staticSuperCleaningRoutine until a new screen is built.
   */
  public static Vector pets;
  /**
   * The * key in mapIndex cycles this through 0..2, and the static blocks reset it to 0.
   */
  public static byte menuPage;
  /**
   * Queued CommandRecord3 entries from <r>act commands. render plays each one every frame and
   * removes those whose runAction result is nonzero.
   */
  public Vector actions;
  public Image background, autoImage;
  /**
   * Target code for the action being aimed, using the codes of matchTarget (2 for an attack), or
   * -1 when no target is being chosen.
   */
  public byte selectedAction;
  /**
   * AnimatedLabel popups. render draws them each frame and drops one when drawAndAdvance reports
   * true.
   */
  public Vector effects;
  /**
   * Command prefix, ending in a space, that is sent with the chosen target's id appended. For
   * example, "attack " with id 12 is sent as "attack 12".
   */
  public String actionText;
  /**
   * True while the pet's choice of the round is being made. render then shows the last label of
   * the highlighted menu row.
   */
  public boolean waitingPetAction;
  /**
   * Set by <r>user when its eighth character is '0'. In mapIndex it routes a confirm to the pet
   * commands.
   */
  public boolean isPlayerControlled;
  public Image bloodImage;
  /**
   * Labels for the five menu slots, indexed by menuCursor. Rows 0 and 1 hold a second label, which
   * is used while waitingPetAction is set.
   */
  public String[][] menuItems = new String[][]{ { "普通攻击", "宠物攻击" }, { "使用技能", "宠物技能" }, { "使用物品" }, { "防御" }, { "逃跑" } };
  public int screenWidth;
  /**
   * menuCursor is the highlighted slot 0..4 of the command menu, or -1 when the menu is hidden.
   * targetIndex indexes pets for the fighter currently marked as target.
   */
  public byte menuCursor = -1, targetIndex;
  public boolean hideNames;

  /**
   * Compared with fighter ids by matchTarget codes 0 and 6, and by the touch priority for the
   * player's own fighter.
   */
  public int playerId;
  /**
   * A round-end action sets fadeTimer to 6. render counts it down while not in automatic mode and
   * sets it to -1 once the menu reopens.
   */
  public byte roundNumber = 1, fadeTimer;
  public Image menuImage, saImage;
  /**
   * Script names from <r>item, <r>skill and <r>pets. Null means there is nothing to offer, and
   * mapIndex then shows a notice instead.
   */
  public String itemName, skillName, petSkill;
  /**
   * Single digit read from <r>ownpet. A positive value enables the pet's turn after the player's
   * own choice.
   */
  public int ownPetId;
  public static int offsetX, cellHeight;

  /**
   * Paints one frame and also advances the battle: it plays queued actions and ages effects,
   * timers and bubbles, so playback only progresses if this runs every tick. Layers are painted in
   * a fixed order so later ones cover earlier ones: background, fighters, popups, bars, menu
   * caption, bubbles, then the HUD.
   */
  public final void render(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    if (fadeTimer > 0 && !GameCore.busy) {
      // Reopen the command menu once the round-end delay runs out.
      if (--fadeTimer == 0) {
        menuCursor = 0;
        countdown = 25;
        showHpBars = true;
        fadeTimer = -1;
      }
    }
    // The background is clipped to the screen size captured at construction; the clip is then
    // widened to the current GameCore size for everything after it.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    Object obj = null;
    int n = actions.size();
    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    // Every fighter is marked visible again. playFrame hides a fighter for the frame while that
    // fighter's own attack frames are drawn in its place.
    for (int i = 0; i < pets.size(); i++) {
      Actor4 pet = (Actor4) pets.elementAt(i);
      pet.visible = true;
    }
    // Results are collected first and removed afterwards, walking backwards. Removing one entry
    // therefore does not shift the indices of entries that still have to be removed.
    byte[] done = new byte[n];
    for (int i = 0; i < n; i++)
      done[i] = runAction(g, (CommandRecord3) actions.elementAt(i));
    for (int i = n - 1; i >= 0; i--) {
      if (done[i] != 0) actions.removeElementAt(i);
    }
    // Fighters are drawn after the actions have moved them this frame.
    drawPets(g, pets);
    int m = effects.size();
    // Walking backwards means that removing a finished label leaves the unvisited indices intact.
    for (int i = m - 1; i >= 0; i--) {
      AnimatedLabel label = (AnimatedLabel) effects.elementAt(i);
      if (label.drawAndAdvance(g, GameCore.tick)) {
        effects.removeElementAt(i);
      }
    }
    for (int i = 0; i < pets.size(); i++) {
      Actor4 pet = (Actor4) pets.elementAt(i);
      int lhs = 8;
      int barX = (pet.posX - lhs);
      int petCy = pet.posY;
      // addBubble sets damageTimer to 15. While it runs, damageSum keeps accumulating; once it
      // reaches zero, the sum is reset.
      if (pet.damageTimer > 0) {
        pet.damageTimer--;
      } else {
        pet.damageSum = 0;
      }
      if (showHpBars) {
        if (bloodImage == null) {
          bloodImage = GameCore.loadImage("blood");
        }
        // The first draw paints the bar frame from the blood image into a 22 x 7 clip.
        g.setClip(barX - 1, petCy, 22, 7);
        g.drawImage(bloodImage, barX - 1, petCy, Graphics.TOP | Graphics.LEFT);
        // The fill width is (hp + 4) / 5 pixels: 100 hp fills the whole 20-pixel bar and 37 hp
        // gives 8 pixels. Facing 1 fills from the left edge, any other facing from the right.
        if (pet.facing == 1)
          g.setClip(barX + 1, petCy + 1, (pet.hp + 4) / 5, 2);
        else
          g.setClip(barX + (20 - (pet.hp + 4) / 5), petCy + 1, (pet.hp + 4) / 5, 2);
        // Drawing the image 22 pixels further left puts another region of it under the fill clip.
        g.drawImage(bloodImage, barX - 20 - 2, petCy, Graphics.TOP | Graphics.LEFT);

        // The MP bar uses the same width rule on the row 3 pixels below the HP fill.
        g.setColor(0xff);
        if (pet.facing == 1)
          g.setClip(barX + 1, petCy + 4, (pet.mp + 4) / 5, 2);
        else
          g.setClip(barX + (20 - (pet.mp + 4) / 5), petCy + 4, (pet.mp + 4) / 5, 2);
        g.drawImage(bloodImage, barX - 20 - 2, petCy, Graphics.TOP | Graphics.LEFT);
      }
    }
    // The caption of the highlighted slot is drawn twice, a black copy and then a white one
    // shifted up and left by one pixel.
    if (menuCursor >= 0) {
      int i = 0;
      // While the pet chooses, the last label of the row is used; for rows with one label this is
      // the same label.
      if (waitingPetAction)
        i = menuItems[menuCursor].length - 1;

      g.setColor(0);
      g.drawString(menuItems[menuCursor][i], (screenWidth >> 1), (screenHeight / 4),
              Graphics.HCENTER | Graphics.TOP);
      g.setColor(0xffffff);
      g.drawString(menuItems[menuCursor][i], (screenWidth >> 1) - 1,
              (screenHeight / 4) - 1, Graphics.HCENTER | Graphics.TOP);
    }
    for (int i = 0; i < pets.size(); i++) {
      Actor4 pet = (Actor4) pets.elementAt(i);
      int j = (pet.posY - 16);
      // Fighters without live speech lose their lines and may show their effect instead, raised
      // above the head.
      if ((pet.speechLines == null) || (pet.bubbleTimer <= 0)) {
        pet.speechLines = null;
        if (pet.effectState >= 0) pet.drawEffect(g, pet.posX, j - pet.height);
        continue;
      }
      // Bubble width comes from the first line. The bubble is centred over posX + 8 unless
      // <r>emotion has pinned bubbleX and bubbleY.
      int k = pet.speechLines[0].width;
      int l = (pet.posX - k / 2 + 8);
      if (pet.bubbleX > -1) {
        l = pet.bubbleX;
        j = pet.bubbleY;
      }
      // This keeps the bubble on screen: on a 240-pixel screen with a 60-pixel line, the left edge
      // stays between 5 and 171.
      if (l < 5) l = 5;
      if (l > GameCore.screenWidth - k - 9)
        l = GameCore.screenWidth - k - 9;
      pet.bubbleTimer--;
      g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
      // A single line uses that line's own height; two lines take two font rows plus 4 pixels
      // each.
      int boxHeight;
      if (pet.speechLines[1] == null)
        boxHeight = pet.speechLines[0].height;
      else
        boxHeight = (GameCore.fontHeight + 4) * 2;

      g.setColor(0xffffff);
      g.fillRoundRect(l - 4, j - pet.height - boxHeight - 4, k + 8, boxHeight + 4, 8, 8);
      g.setColor(0);
      g.drawRoundRect(l - 4, j - pet.height - boxHeight - 4, k + 8, boxHeight + 4, 8, 8);
      int lineOffset = 0;
      for (int i1 = 0; (i1 < 2) && (pet.speechLines[i1] != null); i1++) {
        pet.speechLines[i1].draw(g, 0xffffff, l, j - pet.height - boxHeight + lineOffset, false);
        lineOffset += pet.speechLines[i1].height;
      }
      // The tail image follows the speaker but stays at least 20 pixels inside either edge of the
      // bubble.
      int tailX = pet.posX + 8;
      if (tailX < l + 20) tailX = l + 20;
      else if (tailX > l + k - 20) tailX = l + k - 20;
      if (saImage == null) saImage = GameCore.loadImage("sa");
      g.drawImage(saImage, tailX, j - pet.height, Graphics.HCENTER | Graphics.TOP);
    }

    // In automatic mode only the auto banner is added; the countdown, HUD and round text are
    // skipped.
    if (GameCore.busy) {
      g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
      if (autoImage==null) autoImage = GameCore.loadImage("auto");
      g.drawImage(autoImage, GameCore.screenWidth / 2 - 52,
              GameCore.fontHeight, Graphics.TOP | Graphics.LEFT);
      return;
    }
    // The countdown drops by one every 10 ticks, so a start of 25 lasts about 250 ticks. When it
    // passes below zero, any target choice is cleared.
    if (countdown >= 0) {
      GameCore.instance.drawIcon(g, screenWidth / 2 - 17, screenHeight - 16,
          36 + GameCore.tick % 4);
      GameCore.instance.drawNumberText(g, screenWidth / 2, screenHeight - 13, String
          .valueOf(countdown), 0, -1);
      if (GameCore.tick % 10 == 0) countdown--;
      if (countdown < 0) clearSelection();
    }
    // The HUD strip with the highlighted slot sits at three quarters of the screen height, the
    // same row transformArray tests for touches.
    if ((menuCursor >= 0) && (menuCursor <= 4)) {
      drawPetHud(g, screenWidth / 2 - 80, GameCore.screenHeight * 3 / 4,
          menuCursor);
      GameCore.instance.drawSoftKeys(g, "确定", null, false);
      if ((ownPetId > 0) && (isPlayerControlled || waitingPetAction))
        GameCore.drawTextLine(g, 0, 0, "选择宠物的动作", 0xffffff, Graphics.TOP | Graphics.LEFT);
    }
    // During a target choice both soft keys are shown, and the right one cancels.
    if (selectedAction >= 0)
      GameCore.instance.drawSoftKeys(g, "确定", "返回", false);
    // A target prompt is shown only for target codes 2 and 11.
    if ((selectedAction == 2) || (selectedAction == 11)) {
      GameCore.drawTextLine(g, 0, 0, "请选择目标", 0xffffff, Graphics.TOP | Graphics.LEFT);
    }
    // The round number is centred at the top, using its measured text width.
    GameCore.drawTextLine(g,
        (GameCore.screenWidth - GameCore.font.stringWidth("第" + roundNumber + "回合")) / 2,
        0, "第" + roundNumber + "回合", 0xffffff, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the command strip at (x, y): the background image, then the fmenu image, then for slot n
   * a highlighted 40 x 40 cell at x + n*32. It also draws a 25 x 13 label region taken from image
   * offset n*25, because the image is shifted left by n*25 under that clip.
   */
  private void drawPetHud(Graphics g, int x, int y, int n)
  {
    g.setClip(x, y, 160, 32);
    g.drawImage(GameCore.getCachedImage("tou7"), x, y, Graphics.TOP | Graphics.LEFT);
    if (menuImage == null) menuImage = GameCore.loadImage("fmenu");
    g.drawImage(menuImage, x - 40, y - 16, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 240, 320);
    g.setClip(x + n * 32 -3, y -3, 40, 40);
    g.drawImage(menuImage, x + n * 32 - 3, y - 16, 0);
    g.setClip(x + 4 + n * 32, y - 16, 25, 13);
    g.drawImage(menuImage, x + 4 + n * 32 - (n * 25), y - 16, 0);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  // Process a <r> command. Returns 0 if not handled, 1 if handled, -2 when the
  // battle is left for the map.
  private byte handleCommand(String cmd) {
    // An action record takes over the screen: menus, bars, countdown and notice close, and the
    // record is parsed with the current tick and queued.
    if (cmd.startsWith("<r>act")) {
      showHpBars = false;
      GameCore.noticeTimer = -1;
      menuCursor = -1;
      countdown = -1;
      CommandRecord3 action = new CommandRecord3();
      action.parse(cmd, GameCore.tick);
      actions.addElement(action);
      // Any pending target choice is dropped, because the turn has moved on.
      if (selectedAction != -1) clearSelection();
      return 1;
    }

    // Starts a round of choosing. The 25-step countdown always restarts, but the menu and bars
    // only open when not in automatic mode.
    if (cmd.equals("<r>fight")) {
      countdown = 25;
      if (!GameCore.busy) {
        menuCursor = 0;
        showHpBars = true;
      }
      return 1;
    }

    if (cmd.startsWith("<r>fmenu")) {
      if (!GameCore.busy) {
        menuCursor = 0;
        showHpBars = true;
      }
      // Opening the menu this way also empties GameCore.commandStack.
      GameCore.commandStack.removeAllElements();
      return 1;
    }

    if (cmd.startsWith("<r>cnt")) {
      GameCore.inputLocked = false;
      GameCore.noticeTimer = -1;
      GameCore.instance.banner.active = false;
      return 1;
    }

    // The format is <r>select, then the target code up to the first comma, then the command text.
    // For example, "<r>select2,attack" sets code 2 and actionText "attack ".
    if (cmd.startsWith("<r>select")) {
      selectedAction = Byte.parseByte(cmd.substring(9, cmd.indexOf(",")));

      // Code 8 needs no choice: the command goes out at once with the id of the first fighter, and
      // the pet turn logic runs.
      if (selectedAction == 8) {
        actionText = (cmd.substring(11) + " ");
        showHpBars = true;
        targetIndex = 0;
        Actor4 pet = (Actor4) pets.elementAt(targetIndex);
        GameCore.sendCommand(actionText + pet.id);
        clearSelection();
        showHpBars = false;
        GameCore.commandStack.removeAllElements();
        resetSelection();
      } else {
        int index;
        if ((index = cmd.indexOf(",")) == -1)
          actionText = (cmd.substring(11) + " ");
        else
          actionText = (cmd.substring(index + 1) + " ");

        // If no fighter matches the code, the menu reopens and a notice is queued instead of
        // showing a target cursor.
        showHpBars = true;
        targetIndex = 0;
        if (findTarget(selectedAction, true) == null) {
          menuCursor = 0;
          actionText = null;
          GameCore.pendingMessages.addElement("<pmg>没有合适的对象");
        }
      }
      return 1;
    }

    // Moves the fighter one 16-pixel step out of its home position, to the right when facing is 1
    // and to the left when it is 0. Dead fighters stay where they are.
    if (cmd.startsWith("<r>step")) {
      int id = Integer.parseInt(cmd.substring(8));
      Actor4 pet = findPet(id);
      if (pet != null && !pet.dead) {
        pet.posX = (pet.homeX + 16 * (pet.facing * 2 - 1));
      }
      return 1;
    }

    // 更新人物的 HP 和 MP
    if (cmd.startsWith("<r>lm")) {
      // The tokens after the prefix are id, hp and mp.
      StringUtil.initTokenizer(cmd, 6, ",");
      int pid = Integer.parseInt(StringUtil.nextToken());
      Actor4 pet = findPet(pid);
      if (pet != null) {
        pet.hp = Integer.parseInt(StringUtil.nextToken());
        pet.mp = Integer.parseInt(StringUtil.nextToken());
      }
      return 1;
    }

    // The ninth character picks the mode. '1' turns automatic battle on and closes the menu and
    // any target choice; anything else turns it off.
    if (cmd.startsWith("<r>auto")) {
      if (cmd.charAt(8) == '1') {
        GameCore.busy = true;
        GameCore.uiLayer.showText("<msg>开始自动战斗");
        menuCursor = -1;
        selectedAction = -1;
        clearSelection();
      } else {
        GameCore.busy = false;
        GameCore.uiLayer.showText("<msg>自动战斗已经关闭");
      }
      return 1;
    }

    // Leaves the battle. A new MapScene5 becomes the controller, and -2 tells encodeList to stop
    // and keep this command in the list.
    if (cmd.startsWith("<r>walk") || cmd.startsWith("<r>follow")) {
      GameCore.controller = new MapScene5();
      MapScene5.hero = null;
      GameCore.instance.banner.show(Math.abs(GameCore.random.nextInt() % 3) + 2,
          false);
      System.gc();
      return -2;
    }

    // Adds a fighter built by parsePet.
    if (cmd.startsWith("<r>person")) {
      pets.addElement(parsePet(cmd));
      return 1;
    }
    // The text after the prefix and one more character becomes the skill name; a shorter command
    // clears it. <r>item below works the same way.
    if (cmd.startsWith("<r>skill")) {
      if (cmd.length() < 10)
        skillName = null;
      else
        skillName = cmd.substring(9);
      return 1;
    }
    if (cmd.startsWith("<r>item")) {
      if (cmd.length() < 9)
        itemName = null;
      else
        itemName = cmd.substring(8);
      return 1;
    }
    // Only a single digit is read.
    if (cmd.startsWith("<r>ownpet")) {
      ownPetId = cmd.charAt(9) - '0';
      return 1;
    }
    // Returns 0, so encodeList leaves this command in the list after recording the flag.
    if (cmd.startsWith("<r>user")) {
      isPlayerControlled = (cmd.charAt(7) == '0');
      return 0;
    }
    if (cmd.startsWith("<r>peti")) {
      if (cmd.length() < 8)
        cmd = null;
      else
        cmd = cmd.substring(7);
      return 1;
    }
    // The text directly after the seven-character prefix becomes the pet skill name; with nothing
    // after the prefix it is cleared.
    if (cmd.startsWith("<r>pets")) {
      if (cmd.length() < 8)
        petSkill = null;
      else
        petSkill = cmd.substring(7);
      return 1;
    }
    // Marks the fight as over, so the next round-end action does not reopen the menu.
    if (cmd.startsWith("<r>endfight")) {
      fightEnded = true;
      return 1;
    }
    // The tokens give the shake delay and the frame count.
    if (cmd.startsWith("<r>quake")) {
      StringUtil.initTokenizer(cmd, 9, ",");
      GameCore.shakeDelay = Integer.parseInt(StringUtil.nextToken());
      GameCore.shakeFrames = Integer.parseInt(StringUtil.nextToken());
      return 1;
    }
    // Moves a fighter's home to a grid point given as id, column, row. A fourth token sets its
    // resting pose; when that token does not parse as a number, the pose defaults to 6, or 4 for a
    // fighter not on side 0.
    if (cmd.startsWith("<r>dXYZ")) {
      StringUtil.initTokenizer(cmd, 8, ",");
      Actor4 pet = findPet(Integer.parseInt(StringUtil.nextToken()));
      int x = Integer.parseInt(StringUtil.nextToken());
      int y = Integer.parseInt(StringUtil.nextToken());
      if (pet != null) {
        {
          pet.homeX = positionOf(x, y)[0];
          pet.homeY = positionOf(x, y)[1];

        }

        try {
          pet.restPose = Integer.parseInt(StringUtil.nextToken());
        } catch (NumberFormatException e) {
          pet.restPose = 6;
          if (pet.side != 0) pet.restPose = 4;
        }
      }
      return 1;
    }
    // The tokens are id, bubble duration in frames, text and a flag. "n" pins the bubble at the
    // current position, so it no longer follows the fighter. The command returns 0 and stays
    // queued when there are no fighters.
    if (cmd.startsWith("<r>emotion")) {
      StringUtil.initTokenizer(cmd, 11, ",");
      Actor4 pet = findPet(Integer.parseInt(StringUtil.nextToken()));
      if (pet == null) return 0;
      pet.bubbleTimer = Integer.parseInt(StringUtil.nextToken());
      pet.setBubble(StringUtil.nextToken());
      if ("n".equals(StringUtil.nextToken())) {
        pet.bubbleX = pet.posX - (pet.speechLines[0].width / 2) + 8;
        pet.bubbleY = pet.posY - 16;
      }
      return 1;
    }
    // Sets effectState 2 and the effect id; render draws the effect above the fighter once its
    // speech has ended.
    if (cmd.startsWith("<r>effect")) {
      StringUtil.initTokenizer(cmd, 10, ",");
      Actor4 pet = findPet(Integer.parseInt(StringUtil.nextToken()));
      if (pet == null) return 0;
      pet.effectState = 2;
      pet.effectId = Integer.parseInt(StringUtil.nextToken());
      return 1;
    }
    // A payload of "1" sets hideNames, which makes the menu cursor in mapIndex skip slot 1.
    if (cmd.startsWith("<r>shut")) {
      cmd = cmd.substring(7);
      if (cmd.equals("1"))
        hideNames = true;
      else
        hideNames = false;
      return 1;
    }
    // Unknown commands return 0 and stay in the list.
    return 0;
  }

  /**
   * Decides what follows a sent choice. A player-controlled turn reopens the menu for the pet, a
   * finished pet turn only clears the pet flag, and otherwise a positive ownPetId also opens the
   * pet turn.
   */
  private void resetSelection() {
    if (isPlayerControlled) {
      actionText = null;
      menuCursor = 0;
      waitingPetAction = true;
    } else if (waitingPetAction) {
      waitingPetAction = false;
    } else if (ownPetId > 0) {
      actionText = null;
      menuCursor = 0;
      waitingPetAction = true;
    }
  }

  /**
   * Builds a fighter from a <r>person command. Characters 10 and 12 give side and facing. From
   * index 15 the comma fields are name, part count, that many sprite parts, then id, hp, mp, dead
   * flag, home column and home row. For example, with a count of 2 the id is field 4 and the row
   * is field 9.
   */
  private static Actor4 parsePet(String cmd)
  {
    Actor4 pet = new Actor4();
    pet.visible = true;

    String[] params = StringUtil.split(cmd.substring(15), ",");
    String name = params[0];
    int count = Integer.parseInt(params[1]);
    // The command needs count + 8 fields, so that every index up to 7 + count exists.
    if (count < 0 || count > params.length - 8)
      throw new IllegalArgumentException("person: bad part count " + count);
    pet.labels = new int[count];
    for (int i = 0; i < count; i++) {
      // Empty part fields stay 0.
      if ((params[i + 2] != null) && (params[i + 2].length() > 0))
        pet.labels[i] = Integer.parseInt(params[i + 2]);
    }
    // The first part is the sprite id. Above 12 the part list is dropped, and the sprite is then
    // drawn with null labels.
    int spriteId = pet.labels[0];
    if (spriteId > 12) pet.labels = null;
    pet.spriteId = (short) spriteId;
    if (Actor4.getSprite(pet.spriteId) != null)
      pet.height = Actor4.getSprite(pet.spriteId).height;
    pet.width = 32;
    pet.id = (short) Integer.parseInt(params[(2 + count)]);
    pet.hp = Integer.parseInt(params[(3 + count)]);
    pet.mp = Integer.parseInt(params[(4 + count)]);
    pet.dead = "1".equals(params[(5 + count)]);
    boolean inBattle = false;

    String fx = params[(6 + count)];
    String fy = params[(7 + count)];
    // A column or row that is empty or "0" keeps its default. Only a nonzero row places the
    // fighter on the battle grid.
    if ((fx != null) && (!"".equals(fx)) && (!"0".equals(fx))) {
      pet.homeX = Integer.parseInt(fx);
    }

    if ((fy != null) && (!"".equals(fy)) && (!"0".equals(fy))) {
      pet.homeY = Integer.parseInt(fy);
      inBattle = true;
    }

    pet.setName(name, 1000);

    // A leading colon is stripped from the first name line.
    if (pet.nameLines[0].startsWith(":"))
      pet.nameLines[0] = pet.nameLines[0].substring(1);
    pet.facing = (byte) (cmd.charAt(12) - '0');

    // For placed fighters, character 10 gives the side ('0' is side 0, anything else 1). The
    // starting pose is 1 or 3 by facing, and it is remembered as restPose.
    if (inBattle) {
      if (cmd.charAt(10) == '0')
        pet.side = 0;
      else
        pet.side = 1;

      if (pet.facing == 0)
        pet.pose = 1;
      else
        pet.pose = 3;

      pet.restPose = pet.pose;
      Sprite3 spr = Actor4.getSprite(pet.spriteId);
      if (spr != null)
        pet.height = spr.height;
      else
        pet.height = 40;
      // Home becomes a pixel position: the cell centre shifted right by width/2 - 8 (8 for the
      // 32-pixel width) and down by half the sprite height. For example, a 40-pixel sprite lands
      // 20 pixels lower.
      pet.posX = (positionOf(pet.homeX, pet.homeY)[0] + pet.width / 2 - 8);
      pet.posY = (positionOf(pet.homeX, pet.homeY)[1] + (pet.height + 1) / 2);
      pet.homeX = pet.posX;
      pet.homeY = pet.posY;
    }
    return pet;
  }

  /**
   * Draws each visible fighter. The name gets a one-pixel black shadow unless paused, the sprite
   * is drawn in its pose, a side arrow appears when the fighter is selected, and the target's name
   * is coloured. Fighters without a sprite show only their name.
   */
  private static void drawPets(Graphics g, Vector vector)
  {
    for (int i = 0; i < vector.size(); i++) {
      Actor4 pet = (Actor4) vector.elementAt(i);

      int x = pet.posX;
      int y = pet.posY;
      if (pet.visible) {

        if (!GameCore.paused) {
          g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
          g.setColor(0);
          g.drawString(pet.nameLines[0], x + 1, pet.posY - pet.height
              - GameCore.fontHeight, Graphics.HCENTER | Graphics.TOP);

          g.setColor(0xffffff);
          g.drawString(pet.nameLines[0], x, pet.posY - pet.height - GameCore.fontHeight
              - 1, Graphics.HCENTER | Graphics.TOP);
        }

        Sprite3 spr = null;
        if (pet.spriteId != -1)
          spr = Actor4.getSprite(pet.spriteId);
        if (spr == null)
          continue;

        // Dead fighters are forced into a fallen pose every frame: 14 for ids below 20, 13
        // otherwise.
        if (pet.dead) {
          if (pet.id < 20)
            pet.pose = 14;
          else
            pet.pose = 13;
        }

        // Height is refreshed from the sprite, so bars, bubbles and names line up with it.
        pet.height = spr.height;
        spr.draw(g, pet.labels, x, y, pet.pose, GameCore.tick);

        // The marker sits 20 pixels ahead of the fighter in its facing direction. Icon 40 or 41 is
        // picked from side and facing.
        if (pet.facing == 1)
          x += 20;
        else
          x -= 20;
        int cursorY = y - pet.height / 2;
        if (pet.selected) {

          cursorY -= 2;
          if (pet.side == 0) {
            if (pet.facing == 1)
              GameCore.instance.drawIcon(g, (x + 10), cursorY, 40);
            else
              GameCore.instance.drawIcon(g, (x + 10), cursorY, 41);
          } else if (pet.facing == 0)
            GameCore.instance.drawIcon(g, x, cursorY, 41);
          else
            GameCore.instance.drawIcon(g, x, cursorY, 40);
        }
        // The target's name is redrawn at the usual spot in its own colour, over a black shadow.
        if (pet.selected) {

          x = pet.posX;
          y = pet.posY - pet.height - GameCore.fontHeight - 10;
          GameCore.drawTextLine(g, x + 1, y + 10, pet.nameLines[0], 0x000000, Graphics.HCENTER
              | Graphics.TOP);

          GameCore.drawTextLine(g, x, y + 9, pet.nameLines[0],
              pet.nameColors[0], Graphics.HCENTER | Graphics.TOP);
        }
      }
    }
  }

  /**
   * Moves the target cursor to the next fighter accepted by matchTarget, searching forward with
   * wrap-around when verify is true and backward otherwise; that fighter is marked selected and
   * returned. Code 8 returns null at once. Otherwise every selection flag is cleared first, so
   * when nothing matches no fighter stays marked and null is returned.
   */
  private Actor4 findTarget(int targetType, boolean verify)
  {
    Actor4 nextTarget = null;
    if (targetType == 8) return nextTarget;

    int petsCount = pets.size();
    for (int i = 0; i < petsCount; i++) {
      Actor4 pet = (Actor4) pets.elementAt(i);
      pet.selected = false;
    }
    if (targetType == 8) {
      Actor4 pet = (Actor4) pets.elementAt(targetIndex);
      int idx = targetIndex + 1;
      if (idx < petsCount) {
        nextTarget = (Actor4) pets.elementAt(idx);
        targetIndex = (byte) idx;
        nextTarget.selected = true;
        return nextTarget;
      }
      idx = 0;
      if (idx <= targetIndex) {
        nextTarget = (Actor4) pets.elementAt(0);
        targetIndex = (byte) 0;
        nextTarget.selected = true;
        return nextTarget;
      }
    }
    int i;
    if (verify) {
      // Forward search covers the fighters after the current index, then wraps from the start back
      // to the current one. With 4 fighters and targetIndex 2, it checks 3, 0, 1, 2.
      for (i = targetIndex + 1; i < petsCount; i++) {
        Actor4 nextTarget1 = (Actor4) pets.elementAt(i);
        if (matchTarget(targetType, nextTarget1)) {
          targetIndex = (byte) i;
          nextTarget1.selected = true;
          return nextTarget1;
        }
      }

      for (i = 0; i <= targetIndex; i++) {
        Actor4 nextTarget1 = (Actor4) pets.elementAt(i);
        if (matchTarget(targetType, nextTarget1)) {
          targetIndex = (byte) i;
          nextTarget1.selected = true;
          return nextTarget1;
        }
      }

    } else {
      // Backward search runs down from just before the current index, then from the end down to
      // the current one.
      for (i = targetIndex - 1; i >= 0; i--) {
        Actor4 nextTarget1 = (Actor4) pets.elementAt(i);
        if (matchTarget(targetType, nextTarget1)) {
          targetIndex = (byte) i;
          nextTarget1.selected = true;
          return nextTarget1;
        }
      }
      for (i = petsCount - 1; i >= targetIndex; i--) {
        Actor4 nextTarget1 = (Actor4) pets.elementAt(i);
        if (matchTarget(targetType, nextTarget1)) {
          targetIndex = (byte) i;
          nextTarget1.selected = true;
          return nextTarget1;
        }
      }
    }
    return null;
  }

  /**
   * Decides whether a fighter fits a target code. Codes 1 and 3 accept living side-0 fighters, 2
   * and 4 living side-1 fighters, 5 any living fighter, 7 and 9 dead fighters of side 0 and side
   * 1, and 10 and 11 any fighter of side 0 and side 1. Code 12 accepts everyone, 0 the fighter
   * with id playerId + 3, and 6 playerId itself. Any other code, 8 included, matches nothing.
   */
  private boolean matchTarget(int nextTargetType, Actor4 pet)
  {
    boolean b = false;
    switch (nextTargetType) {
    case 0:
      if (pet.id == (playerId + 3)) b = true;
      break;
    case 1:
      if ((pet.side == 0) && (!pet.dead))
        b = true;
      break;
    case 2:
      if ((pet.side == 1) && (!pet.dead))
        b = true;
      break;
    case 3:
      if (pet.side == 0 && (!pet.dead)) b = true;
      break;
    case 4:
      if (pet.side == 1 && (!pet.dead)) b = true;
      break;
    case 5:
      if (!pet.dead) b = true;
      break;
    case 6:
      if (pet.id == playerId) b = true;
      break;
    case 7:
      if ((pet.side == 0) && (pet.dead))
        b = true;
      break;
    case 9:
      if ((pet.side == 1) && (pet.dead))
        b = true;
      break;
    case 10:
      if (pet.side == 0) b = true;
      break;
    case 11:
      if (pet.side == 1) b = true;
      break;
    case 12:
      b = true;
      break;
    }
    return b;
  }

  /**
   * Plays one step of a queued action at the current tick. It returns 0 to keep the action, 1 when
   * it has finished, or 2 for round end, and nothing happens before the record's timestamp. The
   * type character selects the behaviour, and timePassed counts ticks since the start.
   */
  private byte runAction(Graphics g, CommandRecord3 action){
    if (GameCore.tick >= action.timestamp) {
      int timePassed = GameCore.tick - action.timestamp;
      // Type '0' is a fighter acting in place. It steps 8 pixels against its facing on each of the
      // first two ticks and shows any texts; without a sprite animation it ends after two ticks.
      if (action.type == '0') {
        Actor4 actor = findPet(action.amount);

        if (timePassed < 2) {
          if (actor.facing == 1)
            actor.posX -= 8;
          else
            actor.posX += 8;
        }

        if (action.textA != null) addBubble(actor, action);

        if (action.textB != null) addIcon(actor, action);

        if (action.text != null) addLabel(actor, action);

        // From tick 4 the fighter is held 16 pixels off home, toward its facing.
        if (timePassed >= 4) {
          actor.posX = (actor.homeX + (actor.facing * 2 - 1) * 16);
          actor.posY = actor.homeY;
        }

        if (action.rangeMin != -1) {
          if (playFrame(g, action, actor.posX, actor.posY, actor.posX, actor.posY,
              action.timestamp, GameCore.tick) > 0)
            return 1;

        } else if (timePassed >= 2) return 1;

      } else if (action.type == '1') {
        // Type '1' is a melee rush. The attacker closes a quarter of the remaining gap each tick,
        // so from x 20 toward 100 it goes to 40, 55, 66 and 74. It then stands 4 pixels short of
        // the target, and after tick 4 it returns home, offset 16 pixels by side.
        Actor4 src = findPet(action.amount);
        Actor4 dst = findPet(action.value2);

        if (timePassed < 4) {
          src.posX += (dst.posX - src.posX) / 4;
          src.posY += (dst.posY - src.posY) / 4;
        } else {
          if (src.side == 0)
            src.posX = dst.posX - 4;
          else
            src.posX = dst.posX + 4;

          src.posY = dst.posY;
        }
        if (action.text != null) addNote(src, action);

        if (timePassed > 4) {
          src.posX = (src.homeX + (src.side * -2 + 1) * 16);
          src.posY = src.homeY;
          return 1;
        }

      } else if (action.type == '2') {
        // Type '2' is an effect on a fighter. Its damage popup waits until after tick 2, and the
        // action ends with its animation.
        Actor4 actor;
        actor = findPet(action.amount);
        if (action.text != null) addLabel(actor, action);
        if ((timePassed > 2) && (action.textA != null)) {
          addBubble(actor, action);
        }

        if (action.textB != null) addIcon(actor, action);

        if (playFrame(g, action, actor.posX, actor.posY, actor.posX, actor.posY,
            action.timestamp, GameCore.tick) > 0)
          return 1;

      } else if (action.type == '3') {
        // Type '3' is a projectile from the source. value2 -1 aims at x 32 for side 0 and at width
        // - 32 otherwise, 0 aims at the opposite edge, and both fly at mid-height. Any other value
        // is a target fighter id.
        Actor4 src = findPet(action.amount);

        int x0 = src.posX;
        int y0 = src.posY;
        int x1 = 0;
        int y1 = 0;
        Object obj = null;
        if (action.value2 == -1) {
          if (src.side == 0)
            x1 = 32;
          else
            x1 = screenWidth - 32;
          y1 = y0 = screenHeight / 2;
        } else if (action.value2 == 0) {
          if (src.side == 0)
            x1 = screenWidth - 32;
          else
            x1 = 32;
          y1 = y0 = screenHeight / 2;
        } else {
          Actor4 dst = findPet(action.value2);

          x1 = dst.posX;
          y1 = dst.posY;
        }
        if (action.text != null) addNote(src, action);
        if (playFrame(g, action, x0, y0, x1, y1, action.timestamp,
            GameCore.tick) > 0)
          return 1;

      } else if (action.type == '4') {
        // Types '4' and '5' kill and revive a fighter in a single tick; revival resets the pose
        // from facing.
        Actor4 pet = findPet(action.amount);
        pet.dead = true;

        return 1;
      } else if (action.type == '5') {
        Actor4 pet = findPet(action.amount);
        pet.dead = false;

        if (pet.facing == 0)
          pet.pose = 1;
        else
          pet.pose = 3;
        return 1;
      } else if (action.type == '6') {
        Actor4 pet = findPet(action.amount);
        if (pet != null) {
          pet.posX = (pet.homeX + 16 * (pet.side * 2 - 1));
        }

        return 1;
      } else if (action.type == '7') {
        addCenterText(action);
        action.text = null;
        return 1;
      } else if (action.type == '8') {
        GameCore.pendingMessages.addElement(action.text);
        action.text = null;
        return 1;
      } else if (action.type == '9') {
        // Round end: the round counter goes up and everyone snaps home. Unless the fight is over,
        // the 6-tick menu delay is armed, and "eft " is sent.
        roundNumber++;
        for (int i = 0, n = pets.size(); i < n; i++) {
          Actor4 pet = (Actor4) pets.elementAt(i);
          pet.posX = pet.homeX;
          pet.posY = pet.homeY;
        }
        if (!fightEnded) {
          fadeTimer = 6;
          showHpBars = true;
        }

        GameCore.sendCommand("eft ");

        return 2;
      } else if (action.type == 'a') {
        // Type 'a' tiles the animation over the screen in squares of extra pixels, centred. For
        // example, 240 x 320 with extra 48 gives 5 columns and 6 rows with left 0 and top 16, each
        // tile drawn one square lower. The action ends when any tile reports done.
        int columns = GameCore.screenWidth / action.extra;
        int rows = GameCore.screenHeight / action.extra;
        int left = (GameCore.screenWidth - columns * action.extra) >> 1;
        int top = (GameCore.screenHeight - rows * action.extra) >> 1;
        int done = 0;
        for (int h = 0; h < columns; h++) {
          for (int v = 0; v < rows; v++) {
            done |= playFrame(g, action, left + h * action.extra, top + v
                    * action.extra + action.extra, left + h * action.extra, top + v * action.extra
                    + action.extra, action.timestamp, GameCore.tick);
          }
        }
        if (done > 0) return 1;

      } else if (action.type == 'b') {
        // Type 'b' converts its grid point to pixels on its first tick and stores them back into
        // gridX and gridY, so later ticks reuse the pixels.
        if (GameCore.tick == action.timestamp) {
          int[] pos = positionOf(action.gridX, action.gridY);
          action.gridX = pos[0];
          action.gridY = pos[1];
        }
        if (playFrame(g, action, action.gridX, action.gridY, action.gridX, action.gridY,
            action.timestamp, GameCore.tick) > 0)
          return 1;
      } else if (action.type == 'c') return 1;
      else if (action.type == 's') {
        int[] pos = positionOf(action.gridX, action.gridY);
        addTextAt(action, pos[0], pos[1]);
        return 1;
      } else if (action.type == 'z') {
        Actor4 pet = findPet(action.amount);
        Object obj = null;
        int splitAt = action.text.indexOf("\036");

        if (splitAt > 0) {
          String text = action.text.substring(0, splitAt);
          int textColor = Integer.parseInt(action
              .text.substring(splitAt + 1), 16);
        }
        return 1;
      } else if (action.type == 'x') {
        // Type 'x' walks a fighter to a grid point over count ticks. The per-tick step is fixed on
        // the first tick, and on arrival the fighter snaps to the exact point, so truncated steps
        // do not add up. For example, 50 pixels in 4 ticks moves 12 per tick and then snaps to 50.
        Actor4 pet = findPet(action.amount);
        int[] pos = positionOf(action.gridX, action.gridY);
        Sprite3 spr;
        if ((spr = Actor4.getSprite(pet.spriteId)) != null)
          pet.height = spr.height;
        else {
          pet.height = pet.width = 0;
        }
        pos[0] = (pos[0] + pet.width / 2 - 8);
        pos[1] += (pet.height + 1) / 2;
        if (action.timestamp == GameCore.tick) {
          pet.stepX = (pos[0] - pet.posX) / action.count;
          pet.stepY = (pos[1] - pet.posY) / action.count;
        }
        // A letter tag picks a walking pose when the fighter has a sprite; any other tag is parsed
        // as a pose number.
        if ((action.tag.charAt(0) >= 'a') && (action.tag.charAt(0) <= 'z')) {
          if (spr != null) switch (action.tag.charAt(0)) {
          case 'u':
            pet.pose = 4;
            break;
          case 'd':
            pet.pose = 4;
            break;
          case 'l':
            pet.pose = 2;
            break;
          case 'r':
            pet.pose = 4;
          }

        } else
          pet.pose = (byte) Integer.parseInt(action.tag);

        // On arrival the walking pose becomes a standing one: 6 becomes 1, 5 becomes 3, and any
        // other pose drops by one.
        if (GameCore.tick >= action.timestamp + action.count) {
          pet.posX = pos[0];
          pet.posY = pos[1];
          if (pet.pose == 6)
            pet.pose = 1;
          else if (pet.pose == 5)
            pet.pose = 3;
          else
            pet.pose -= 1;

          return 1;
        }

        // Dead fighters do not move between start and arrival.
        if (!pet.dead) {
          pet.posX += pet.stepX;
          pet.posY += pet.stepY;
        }
      } else
      if (action.type == 'r') {
        // Type 'r' returns one fighter (when amount is above -1) or all fighters home over count
        // ticks. They stand in a pose chosen by side while moving and take their resting pose on
        // arrival.
        Vector pets;
        Vector pets1 = new Vector();
        pets1.removeAllElements();
        if (action.amount > -1)
          pets1.addElement(findPet(action.amount));
        else {
          pets1 = BattleScreen4.pets;
        }
        pets = pets1;
        for (int i = 0; i < pets.size(); i++) {
          Actor4 pet = (Actor4) pets.elementAt(i);
          if (action.timestamp == GameCore.tick) {
            pet.stepX = ((pet.homeX - pet.posX) / action.count);
            pet.stepY = ((pet.homeY - pet.posY) / action.count);

            if (Actor4.getSprite(pet.spriteId) != null)
              if (pet.side == 0)
                pet.pose = 1;
              else
                pet.pose = 3;
          }
          if (GameCore.tick >= action.timestamp + action.count) {
            pet.posX = pet.homeX;
            pet.posY = pet.homeY;
            pet.pose = (byte) pet.restPose;
            continue;
          }
          pet.posX += pet.stepX;
          pet.posY += pet.stepY;
        }
        if (GameCore.tick >= action.timestamp + action.count) return 1;
      } else
      if (action.type == 'y') {
          Actor4 pet = findPet(action.amount);
        if (action.textA != null) addBubble(pet, action);

        if (action.textB != null) {
          addIcon(pet, action);
        }
      } else if (action.type == 'q') {
        // Type 'q' shakes the screen for gridX frames with no delay. Types 'e' and 'h' requeue
        // their text as <r>emotion and <r>effect commands for handleCommand.
        GameCore.shakeDelay = 0;
        GameCore.shakeFrames = action.gridX;
        return 1;
      } else if (action.type == 'e') {
        GameCore.pendingMessages.addElement("<r>emotion " + action.text);
        return 1;
      } else if (action.type == 'h') {
        GameCore.pendingMessages.addElement("<r>effect " + action.text);
        return 1;
      }
    }
    return 0;
  }

  /**
   * Draws one tick of an action's sprite animations between (x0, y0) and (x1, y1). It returns -1
   * before the start, 1 once past the last frame, and 0 otherwise. rangeMin is the caster's own
   * sequence, drawn with its labels while the fighter is hidden; rangeMax names a second sprite
   * whose sequence rangeStep is drawn without labels.
   */
  private static byte playFrame(Graphics g, CommandRecord3 action, int x0, int y0, int x1, int y1,
                                int timestamp, int currentTime) {
    int timeDiff = currentTime - timestamp;
    if (timeDiff < 0) return -1;
    int defaultFrameCount = 4;
    int hitEndFrameCount = 0;
    int hitStartFrameCount = 0;
    Actor4 actor = null;
    Sprite3 hitEndSprite = null;
    Sprite3 hitStartSprite = null;
    if (action.rangeMin != -1) {
      actor = findPet(action.amount);
      hitStartSprite = Actor4.getSprite(actor.spriteId);
      if (hitStartSprite != null)
        hitStartFrameCount = hitStartSprite.frames[action.rangeMin].length;
    }
    if (action.rangeMax != -1) {
      hitEndSprite = Actor4.getSprite(action.rangeMax);
      if (hitEndSprite != null)
        hitEndFrameCount = hitEndSprite.frames[action.rangeStep].length;
    }

    // The length is the longer of the two sequences, but it stays 4 when the caster has no
    // sequence.
    if (hitStartFrameCount > 0) {
      defaultFrameCount = (hitStartFrameCount > hitEndFrameCount) ? hitStartFrameCount : hitEndFrameCount;
    }
    // With 4 frames this returns 1 from tick 5 onward, so tick 4 is the last frame drawn.
    if (timeDiff > defaultFrameCount) {
      return 1;
    }

    int x = 0;
    int y = 0;

    // The position moves from the start by (x1 - x0) / (frames - t) and reaches the end only on
    // the final tick. From 0 to 120 with 4 frames, the x values are 30, 40, 60, 120 and 120.
    if (timeDiff != defaultFrameCount) {
      x = x0 + (x1 - x0) / (defaultFrameCount - timeDiff);
      y = y0 + (y1 - y0) / (defaultFrameCount - timeDiff);
    } else {
      x = x1;
      y = y1;
    }

    // Each sequence draws only while it still has a frame for this tick.
    if ((hitStartSprite != null) && (hitStartFrameCount > timeDiff)) {
      hitStartSprite.draw(g, actor.labels, x, y, action.rangeMin, timeDiff);

      actor.visible = false;
    }

    if ((hitEndSprite != null) && (hitEndFrameCount > timeDiff)) {
      hitEndSprite.draw(g, null, x, y, action.rangeStep, timeDiff);
    }

    return 0;
  }

  /**
   * Adds a rising number popup above the fighter from textA, written as "value" or "value|motion".
   * For example, "+25|1" shows 25 with motion 1; without a bar the motion is chosen at random from
   * 0..2. The value is added to damageSum and the 15-tick damageTimer restarts, so textA must be a
   * whole number after an optional plus sign.
   */
  private void addBubble(Actor4 actor, CommandRecord3 command) {
    AnimatedLabel bubble = new AnimatedLabel();
    bubble.textAlign = 2;
    int sep = command.textA.indexOf('|');
    if (sep == -1) {
      bubble.text = command.textA;
      bubble.motionIndex = (byte) (Math.abs(GameCore.random.nextInt()) % 3);
    } else {
      bubble.text = command.textA.substring(0, sep);
      bubble.motionIndex = Byte.parseByte(command.textA.substring(sep + 1,
          command.textA.length()));
    }

    bubble.frame = 0;
    bubble.movesRight = (actor.side == 0);
    bubble.x = (actor.posX - 8);
    bubble.y = actor.posY - actor.height - 8;
    bubble.targetY = (bubble.y - 4);
    bubble.targetX = bubble.x;
    bubble.delay = 2;
    effects.addElement(bubble);
    // Clearing textA stops runAction from adding the same popup again on the next tick.
    command.textA = null;
    actor.damageTimer = 15;
    if (bubble.text.charAt(0) == '+') bubble.text = bubble.text.substring(1);

    actor.damageSum += Integer.parseInt(bubble.text);
  }

  /**
   * Builds the same kind of popup from textB, without touching the damage totals, and clears
   * textB.
   */
  private void addIcon(Actor4 actor, CommandRecord3 command) {
    AnimatedLabel icon = new AnimatedLabel();
    icon.textAlign = 1;
    int index = command.textB.indexOf('|');
    if (index == -1) {
      icon.text = command.textB;
      icon.motionIndex = (byte) (Math.abs(GameCore.random.nextInt()) % 3);
    } else {
      icon.text = command.textB.substring(0, index);
      icon.motionIndex = Byte.parseByte(command.textB.substring(index + 1,
          command.textB.length()));
    }

    icon.frame = 0;
    icon.movesRight = (actor.side == 0);
    icon.x = (actor.posX - 8);
    icon.y = actor.posY - actor.height - 8;
    icon.targetY = (icon.y - 4);
    icon.targetX = icon.x;
    icon.delay = 2;
    effects.addElement(icon);
    command.textB = null;
  }

  /**
   * Shows the action's text as a list item at the fighter's head height, at the left edge for side
   * 0 and the right edge otherwise, then clears the text.
   */
  private void addLabel(Actor4 actor, CommandRecord3 command) {
    AnimatedLabel label = new AnimatedLabel();
    label.label = new ListItem();
    label.label.setText(command.text, 0, 1000, '9', '9');
    // Called before width is read for the right-edge position.
    label.getWidth();
    if (actor.side == 0) {
      label.x = 0;
    } else {
      label.x = (GameCore.screenWidth - label.width - 10);
    }
    label.y = (actor.posY - actor.height);
    label.frame = 4;

    effects.addElement(label);
    command.text = null;
  }

  /**
   * Text that slides between one third and two thirds of the screen width, with the direction
   * chosen by the source's side.
   */
  private void addNote(Actor4 src, CommandRecord3 command) {
    AnimatedLabel note = new AnimatedLabel();
    note.label = new ListItem();
    note.label.setText(command.text, 0, 1000, '9', '9');

    note.getWidth();

    if (src.side == 0) {
      note.x = (screenWidth / 3);
      note.targetX = (screenWidth / 3 * 2);
    } else {
      note.x = (screenWidth / 3 * 2);
      note.targetX = (screenWidth / 3);
    }
    note.delay = 3;
    note.frame = 4;

    effects.addElement(note);

    command.text = null;
  }

  /**
   * Text centred horizontally a quarter of the way down the screen that does not move, with its
   * frame value taken from the action's count.
   */
  private void addCenterText(CommandRecord3 command) {
    AnimatedLabel note = new AnimatedLabel();
    note.label = new ListItem();
    note.label.setText(command.text, 0, 1000,'9', '9');

    note.getWidth();
    note.x = (screenWidth / 2 - (note.width / 2));
    note.targetX = note.x;
    note.y= screenHeight / 4;
    note.targetY = note.y;
    note.delay = 0;
    note.frame = command.count;
    effects.addElement(note);

    command.text = null;
  }

  /**
   * Text centred on (x, y), with y treated as the middle of a font row.
   */
  private void addTextAt(CommandRecord3 command, int x, int y){
    AnimatedLabel note = new AnimatedLabel();
    note.label = new ListItem();
    note.label.setText(command.text, 0, 1000, '9', '9');

    note.getWidth();
    note.x = (x-(note.width>>1));
    note.y = (y - (GameCore.fontHeight >> 1));
    note.targetX = note.x;
    note.targetY = note.y;
    note.delay = 0;
    note.frame = 4;

    effects.addElement(note);

    command.text = null;
  }

  /**
   * Ends the target choice and unmarks every fighter.
   */
  private void clearSelection()
  {
    selectedAction = -1;
    Object obj = null;
    int len = pets.size();
    for (int i = 0; i < len; i++) {
      Actor4 pet = (Actor4) pets.elementAt(i);
      pet.selected = false;
    }
  }

  // Maps a grid cell to screen coordinates; a negative column means a point on
  // the fighter whose id is given as the row.
  private static int[] positionOf(int col, int row)
  {
    // Column -1 gives a point half the fighter's height above posY, -2 gives posY itself, and any
    // other negative column gives a point half the height below.
    int[] position = new int[2];
    if (col < 0) {
      Actor4 pet = findPet(row);
      position[0] = pet.posX;
      if (col == -1) {
        position[1] = (pet.posY - pet.height / 2);
      } else if (col == -2)
        position[1] = pet.posY;
      else
        position[1] = (pet.posY + pet.height / 2);

    } else if (col < 22) {
      // Columns 0..21 give the cell centre. On a 240 x 320 screen the cells are 10 x 12 with
      // origin (10, 4), so (3, 5) maps to (45, 70).
      position[0] = (offsetX + cellWidth * col + (cellWidth >> 1));
      position[1] = (offsetY + cellHeight * row + (cellHeight >> 1));
    } else if (col < 44) {
      // Columns 22..43 give a cell's top-left corner after subtracting 22 from the column and 26
      // from the row, so (25, 30) maps to (40, 52). Columns of 44 and above give (0, 0).
      position[0] = (offsetX + cellWidth * (col - 22));
      position[1] = (offsetY + cellHeight * (row - 26));
    }
    return position;
  }

  /**
   * Handles a touch, or a held drag when touchPoint is null, by turning it into mapIndex calls,
   * and always returns null. The soft buttons map to -6 and -7. A first tap on a menu slot or a
   * valid target moves the cursor there, and a second tap on the same one confirms it.
   */
  public final int[] transformArray(int[] touchPoint) {
    if (touchPoint != null) {
      if (GameCore.hitsLeftButton(touchPoint)) {
        mapIndex(-6);
        return null;
      }
      if (GameCore.hitsRightButton(touchPoint)) {
        mapIndex(-7);
        return null;
      }
      if (menuCursor != -1) {
        int Xoffset = 0;
        int Yoffset = 0;
        // Five 34-pixel cells start 83 pixels left of centre, at three quarters of the screen
        // height.
        int bX = screenWidth / 2 - 86 + 3;
        int bY = GameCore.screenHeight * 3 / 4;
        for (int i = 0; i < 5; i++) {
          if (GameCore.hitTest(touchPoint, bX + Xoffset + i * 34,
              bY + Yoffset, 34, 34)) {
            if (menuCursor != i)
              menuCursor = (byte) i;
            else
              mapIndex(-6);

            return null;
          }
        }
      }
      if ((selectedAction >= 0) && (!GameCore.busy)) {
        Sprite3 spr = null;
        for (int i = 0; i < pets.size(); i++) {

          // Hit boxes are 40 pixels wide around homeX + 8 and as tall as the sprite, rising from
          // homeY; sprite 54 is used when none is found.
          int priority = 10000;
          Actor4 pet = (Actor4) pets.elementAt(i);
          if (pet.spriteId != -1) {
            spr = Actor4.getSprite(pet.spriteId);
          }
          if (spr == null)
            spr = Actor4.getSprite(54);
          if (GameCore.hitTest(touchPoint,
                               pet.homeX + 8 - 20,
                               pet.homeY - spr.height, 40,
                               spr.height)) {

            // The fighter's kind becomes a code that is compared with selectedAction: 1 for a
            // living side-0 fighter, 2 for a living side-1 fighter, 6 for the player, 7 for a dead
            // side-0 fighter. Any other fighter keeps 10000 and never matches.
            if ((pet.side == 0) && (!pet.dead)) // living ally
              priority = 1;
            else if ((pet.side == 1) && (!pet.dead)) // enemy
              priority = 2;
            else if (pet.id == playerId) // it's me
              priority = 6;
            else if ((pet.side == 0) && (pet.dead)) // dead ally
              priority = 7;

            if (priority == selectedAction) {
              if (targetIndex != i) {
                Actor4 pet0 = (Actor4) pets.elementAt(targetIndex);
                pet0.selected = false;

                targetIndex = (byte) i;
                pet.selected = true;
              } else
                mapIndex(-6);

              return null;
            }
          }
        }
      }
      // In automatic mode the banner area acts as the 9 key, which toggles automatic battle.
      if (GameCore.busy) {
        if (GameCore.hitTest(touchPoint, GameCore.screenWidth / 2 - 52,
            GameCore.fontHeight, 104, 13)) {
          mapIndex('9');
          return null;
        }
      }

      if (GameCore.handleTouchKeys(this)) return null;

    } else if (GameCore.dragPos != null) {
      // Holding on a menu cell for more than 7 ticks confirms it.
      if (menuCursor != -1) {
        int Xoffset = 0;
        int Yoffset = 0;
        int bX = screenWidth / 2 - 86 + 3;
        int bY = GameCore.screenHeight * 3 / 4;
        for (int i = 0; i < 5; i++) {
          if (GameCore.hitTest(GameCore.dragPos, bX + Xoffset + i * 34,
              bY + Yoffset, 34, 34))
            if (GameCore.holdTicks > 7) {
              mapIndex(-6);
              GameCore.dragPos = null;
              return null;
            }
        }
      }
    }
    return null;
  }

  /**
   * Feeds queued commands to handleCommand in order. A handled command is removed and the next one
   * slides into the same index, while an unhandled one or an array entry is stepped over. A
   * negative result stops the pass and is returned, and -2 leaves its command in place.
   */
  public final byte encodeList(Vector contentVector) {
    int index = 0;
    Object itemObject = null;
    while(index < contentVector.size()) {
      itemObject = contentVector.elementAt(index);
      byte errorStatus = 0;
      if (!itemObject.getClass().isArray()) {
        errorStatus = handleCommand((String) itemObject);
      }
      if (errorStatus != 0) {
        if ((contentVector.size() > index) && (errorStatus != -2)) {
          contentVector.removeElementAt(index);
        }
        if (errorStatus < 0) {
          return errorStatus;
        }
      }
      else  {
        index++;
      }
    }
    return 0;
  }

  /**
   * Linear search by id that returns the first match. If nothing matches, the loop ends on the
   * last fighter and returns it; null comes back only for an empty list.
   */
  private static Actor4 findPet(int id) {
    int count = pets.size();
    Actor4 pet = null;
    for (int i = 0; i < count; i++) {
      pet = (Actor4) pets.elementAt(i);
      if (id == pet.id) break;
    }
    return pet;
  }

  /**
   * Turns a key code into battle input and returns -1000; the digit is keyCode - 48. Keys 1, 3, 7
   * and 9 send commands at any time, and 9 also toggles automatic mode. Other input goes to the
   * open menu, or to the target choice when a target code is set, and is ignored in automatic
   * mode.
   */
  public final int mapIndex(int keyCode) {
    if (keyCode == -1000) return keyCode;
    // Key 42 cycles menuPage through 0, 1 and 2.
    if (keyCode == 42) {
      menuPage = (byte) ((menuPage + 1) % 3);
      return -1000;
    }
    int action = keyCode - 48;
    int gameAction = GameCore.mapKeyToGameAction(keyCode);
    boolean busy = GameCore.busy;
    if ((action == 1) || (action == 3)) {
      GameCore.sendCommand("\034f" + action);
    } else if (action == 7) {
      GameCore.sendCommand("\034" + action);
    } else if (action == 9) {
      GameCore.sendCommand("f9");

      // Turning automatic mode off hides the menu and bars until the next <r>fight or <r>fmenu.
      GameCore.busy = !GameCore.busy;
      GameCore.uiLayer.showText("<msg>正在" + ((GameCore.busy)?"打开":"关闭" ) +
          "自动战斗，请等待");
      if (!GameCore.busy) {
        menuCursor = -1;
        showHpBars = false;
      }
    } else if ((menuCursor >= 0) && (!busy)) {
      // Cursor moves wrap between 0 and 4. With hideNames set, slot 1 is skipped in both
      // directions, so moving left from 2 lands on 0.
      if (gameAction == 2) {
        if (hideNames && (menuCursor == 2))
          menuCursor = (byte) (menuCursor - 2);
        else {
          menuCursor = (byte) (menuCursor - 1);
        }
        if (menuCursor < 0)
          menuCursor = 4;
      } else if (gameAction == 5) {
        if (hideNames && (menuCursor == 0))
          menuCursor = 2;
        else {
          menuCursor = (byte) (menuCursor + 1);
        }
        if (menuCursor > 4) {
          menuCursor = 0;
        }
      } else if ((gameAction == 8) || (keyCode == -6)) {
        // The pet turn acts only when the player owns a pet. Slot 0 aims a pet attack, slots 1 and
        // 2 open pet skill or item scripts, and slots 3 and 4 send petr and pete. The menu closes
        // afterwards.
        if (isPlayerControlled || waitingPetAction) {
          if (ownPetId > 0) {
            if (menuCursor == 0) {
              selectedAction = 2;
              showHpBars = true;
              targetIndex = 0;
              actionText = ("peta ");
              findTarget(selectedAction, true);

            } else if (menuCursor == 2) {
              if (itemName == null)
              {
                GameCore.uiLayer.showText("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0"
                    + "\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
              } else if (GameCore.sessionCache.get(itemName, GameCore.tick) != null) {
                // A cached script for the name is shown when one exists; otherwise the name itself
                // is passed to showScript.
                GameCore.uiLayer.showScript((String) GameCore.sessionCache.get(itemName,
                    GameCore.tick), true);
              } else {
                GameCore.uiLayer.showScript(itemName, true);
              }
              menuCursor = -1;
            } else if (menuCursor == 1) {
              if (petSkill == null)
              {
                GameCore.uiLayer.showText("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a" +
                    "\u4efb\u4f55\u6280\u80fd\u3002");
              } else if (GameCore.sessionCache.get(petSkill, GameCore.tick) != null) {
                GameCore.uiLayer.showScript((String) GameCore.sessionCache.get(petSkill,
                    GameCore.tick), true);
              } else {
                GameCore.uiLayer.showScript(petSkill, true);
              }

            } else if (menuCursor == 4) {
              GameCore.sendCommand("pete");
              resetSelection();
              menuCursor = -1;
            } else if (menuCursor == 3) {
              GameCore.sendCommand("petr");
              resetSelection();
            }

            menuCursor = -1;
          }
        } else {
          // On the player's turn, slot 0 aims an attack with code 2, slots 1 and 2 open skill or
          // item scripts, slot 3 sends recovery and slot 4 sends escape.
          if (menuCursor == 0) {
            selectedAction = 2;
            showHpBars = true;
            targetIndex = 0;
            actionText = ("attack ");

            findTarget(selectedAction, true);
            menuCursor = -1;
          } else if (menuCursor == 2) {
            if (itemName == null)
            {
              GameCore.uiLayer.showText("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0"
                  + "\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
            } else {
              GameCore.uiLayer.showScript(itemName, true);

            }
            menuCursor = -1;
          } else if (menuCursor == 1) {
            if (skillName == null)
            {
              GameCore.uiLayer.showText("<pmg(g:z)>\u4f60\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u6218" +
                         "\u6597\u6280\u80fd\u3002");
            } else if (GameCore.sessionCache.get(skillName, GameCore.tick) != null) {
              GameCore.uiLayer.showScript((String) GameCore.sessionCache.get(skillName,
                  GameCore.tick), true);
            } else {
              GameCore.uiLayer.showScript(skillName, true);
            }

            menuCursor = -1;
          } else if (menuCursor == 4) {
            GameCore.sendCommand("escape");
            resetSelection();
          } else if (menuCursor == 3) {
            GameCore.sendCommand("recovery");
            resetSelection();
          }
        }
        // Every confirm in the menu also pushes an <r>fmenu command.
        GameCore.pushCommand("<r>fmenu", 'a');
      }
    } else if ((selectedAction >= 0) && (!busy)) {
      // During a target choice, confirm sends actionText plus the target's id. Up and down step
      // backward and forward through matching fighters, and the right soft key cancels.
      if ((gameAction == 8) || (keyCode == -6)) {
        Actor4 pet = (Actor4) pets.elementAt(targetIndex);
        GameCore.sendCommand(actionText + pet.id);
        clearSelection();
        showHpBars = false;
        GameCore.commandStack.removeAllElements();

        // resetSelection runs here only when isPlayerControlled is false.
        if (!isPlayerControlled) {
          resetSelection();
        }
      } else if (gameAction == 1) {
        findTarget(selectedAction, false);
      } else if (gameAction == 6) {
        findTarget(selectedAction, true);
      } else if (keyCode == -7) {
        // Cancel requeues the top stacked command into pendingMessages and reopens the menu at
        // slot 0.
        showHpBars = false;
        clearSelection();
        GameCore.pendingMessages
            .addElement(GameCore.commandStack.peek());
        actionText = "";
        menuCursor = 0;
      }
    }
    return -1000;
  }

  /**
   * Choice countdown shown by render; -1 means it is stopped.
   */
  public int countdown = 25;

  /**
   * Repeats the static initializer's work on demand.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("nl");
    menuPage = 0;
  }

  /**
   * Drops the fighter list and zeroes the grid and menu page. A screen must be constructed again
   * before render or any static helper uses pets.
   */
  public static void staticSuperCleaningRoutine() {
    pets = null;
    offsetX = 0;
    offsetY = 0;
    cellWidth = 0;
    cellHeight = 0;
    menuPage = 0;
  }

  /**
   * Sizes the screen and grid from GameCore, resets screen shake, prepares the lists and images,
   * and keeps only the main dialog among the UI layers.
   */
  public BattleScreen4()
  {
    screenWidth = GameCore.screenWidth;
    screenHeight = GameCore.screenHeight;

    saImage = GameCore.loadImage("sa");

    // The battlefield is a 22 x 26 grid centred on the screen.
    cellWidth = screenWidth / 22;
    cellHeight = screenHeight / 26;
    // Subtraction binds tighter than the shift, so the spare pixels are halved: a 240-pixel width
    // gives 10-pixel cells and a 10-pixel left margin.
    offsetX = (screenWidth - (cellWidth * 22) >> 1);
    offsetY = (screenHeight - (cellHeight * 26) >> 1);

    GameCore.shakeFrames = -1;
    GameCore.shakeDelay = -1;
    GameCore.shakeX = 0;
    GameCore.shakeY = 0;
    // Pending <pmg messages are blanked in place rather than removed, so the loop's indices stay
    // valid.
    for (int pos = 0; pos < GameCore.pendingMessages.size(); pos++) {
      String script =
          (String) GameCore.pendingMessages.elementAt(pos);
      if (script.startsWith("<pmg"))
        GameCore.pendingMessages.setElementAt("", pos);
    }
    pets = new Vector();
    actions = new Vector();
    effects = new Vector();

    selectedAction = -1;
    autoImage = GameCore.loadImage("auto");
    bloodImage = GameCore.loadImage("blood");
    menuImage = GameCore.loadImage("fmenu");

    for (int i = 0; i < GameCore.uiLayer.layers.size(); i++) {
      // The index steps back after a removal, so the element that moves into its place is checked
      // too.
      if (!GameCore.uiLayer.layers.elementAt(i).equals(
        GameCore.uiLayer.mainDialog)) {
        GameCore.uiLayer.layers.removeElementAt(i--);
      }
    }
    GameCore.uiLayer.open = false;
    GameCore.inputLocked = false;
  }

  static {
    // Reports the load to MultiME.classLoaded and resets menuPage.
    MultiME.classLoaded("nl");
    menuPage = 0;
  }
}
