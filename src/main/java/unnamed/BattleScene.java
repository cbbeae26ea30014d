/*
 * Runs a turn-based battle screen. encode passes queued server strings to handleCommand, which
 * updates actors, menu and target state, and turns "<r>act" commands into timed ScriptCommand3
 * actions. draw is called every frame: it plays those actions through playAction and playMove,
 * then paints the actors, floating tweens, HP/MP bars, speech bubbles and either the command menu
 * or the auto-fight banner. Key input (getValue) and pointer input (remap) move menuIndex,
 * selectType and targetIndex, and send the chosen command with MainCanvas3.sendCommand. Actors
 * live in the static characters vector, which the static helpers findPersonById, computePosition
 * and parsePerson share, so the constructor must run before any command is handled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleScene implements Renderer3 {
    /**
     * Screen size copied from MainCanvas3 when the scene is built; the grid metrics, menu layout
     * and projectile edges are all derived from it.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Frame countdown that action '9' sets to 6 when a round ends. draw decrements it only while
     * auto-fight is off, and at zero it reopens the menu; it is then parked at -1 so it fires only
     * once.
     */
    public byte fadeTimer;
    /**
     * When true, draw paints an HP/MP bar pair above every actor.
     */
    public boolean showHpBars;
    /**
     * Seconds-style countdown drawn at the bottom of the screen. draw lowers it once every 10
     * frames, a negative value hides it, and each "<r>fight" command resets it to 25.
     */
    public int turnTimer = 25;
    /**
     * Compared with actor ids by target filters 0 and 6, and by the touch hit test in remap.
     */
    public int myId;
    /**
     * Set from "<r>user": true when the character after the tag is '0'. When it is true,
     * confirming in the menu takes the pet-action branch of getValue, and advanceTurn reopens the
     * menu.
     */
    public boolean userTurn;
    /**
     * Selected slot 0..4 of the command bar; -1 hides the bar and stops key presses from being
     * treated as menu navigation.
     */
    public byte menuIndex = -1;
    public Image menuImage;
    /**
     * Set by advanceTurn while a second (pet) choice is pending. draw then shows the last label of
     * the slot's menuLabels row.
     */
    public boolean selecting;
    /**
     * Index into characters of the highlighted target; findTarget starts its search from here.
     */
    public byte targetIndex;
    public Image background;
    public Image autoImage;
    public Image saImage;
    public Image bloodImage;
    /**
     * Set by "<r>shut". While true, up and down navigation skips slot 1, jumping straight between
     * slots 0 and 2.
     */
    public boolean shut;
    /**
     * ScriptCommand3 entries added by "<r>act" commands. draw plays every entry each frame and
     * drops those for which playAction returns nonzero.
     */
    public Vector pendingActions;
    /**
     * SpriteTween overlays (damage numbers, popups, banners). draw animates them and removes each
     * one once animate returns true.
     */
    public Vector bubbles;
    /**
     * Static, so the static helpers can reach it. Its order decides how targets cycle and which
     * actor findPersonById falls back to.
     */
    public static Vector characters;
    /**
     * Target filter code passed to matchesTarget; -1 means no target is being chosen.
     */
    public byte selectType = -1;
    public boolean fightEnded;
    /**
     * The screen is split into a 22 x 26 cell grid, and the offsets centre that grid. On 240 x 320
     * this gives cellWidth 10, cellHeight 12, offsetX (240-220)>>1 = 10 and offsetY (320-312)>>1 =
     * 4.
     */
    public static int offsetX, offsetY, cellWidth, cellHeight;
    public String skillName;
    public String petSkillName;
    public String itemName;
    /**
     * Digit taken from "<r>ownpet". A value above 0 enables the pet branch in getValue and
     * advanceTurn.
     */
    public int ownPetIndex;
    /**
     * One row per menu slot. draw shows the first label normally and the last one while selecting,
     * so single-label rows look the same in both states.
     */
    public String[][] menuLabels = {{"普通攻击", "宠物攻击"}, {"使用技能", "宠物技能"}, {"使用物品"}, {"防御"}, {"逃跑"}};
    /**
     * Command text that is sent followed by the chosen target's actorId once a target is
     * confirmed.
     */
    public String actionPrefix;
    /**
     * Cycled 0, 1, 2 by the '*' key in getValue.
     */
    public static byte speedMode;
    /**
     * Round number drawn at the top of the screen; action '9' increments it.
     */
    public byte round = 1;

    static {
        MultiME.classLoaded("lq");
        speedMode = 0;
    }

    public BattleScene() {
        BattleScene battleScene = this;
        battleScene.screenWidth = MainCanvas3.screenWidth;
        battleScene.screenHeight = MainCanvas3.screenHeight;
        battleScene.saImage = MainCanvas3.loadImage("sa");
        // Integer division leaves a remainder that the offsets split evenly on both sides, so cell
        // 0 starts offsetX pixels from the left edge.
        cellWidth = screenWidth / 22;
        cellHeight = screenHeight / 26;
        offsetX = screenWidth - cellWidth * 22 >> 1;
        offsetY = screenHeight - cellHeight * 26 >> 1;
        // Clears screen-shake state so that shaking only starts when a "<r>quake" or action 'q'
        // sets new values.
        MainCanvas3.shakeFrames = -1;
        MainCanvas3.shakeDelay = -1;
        MainCanvas3.shakeX = 0;
        MainCanvas3.shakeY = 0;
        // Entries are blanked rather than removed, so the indices the loop is walking stay valid.
        for (int i = 0; i < MainCanvas3.messageQueue.size(); i++) {
            String s;
            if ((s = (String) MainCanvas3.messageQueue.elementAt(i)).startsWith("<pmg")) {
                MainCanvas3.messageQueue.setElementAt("", i);
            }
        }
        // characters is static, so replacing it drops any actors left over from an earlier battle.
        characters = new Vector();
        pendingActions = new Vector();
        bubbles = new Vector();
        selectType = -1;
        autoImage = MainCanvas3.loadImage("auto");
        bloodImage = MainCanvas3.loadImage("blood");
        menuImage = MainCanvas3.loadImage("fmenu");
        // Walks backwards so that removeElementAt does not shift entries that have not been
        // checked yet; only entries equal to currentEntry survive.
        for (int i = MainCanvas3.gameState.menus.size() - 1; i >= 0; i--) {
            if (!MainCanvas3.gameState.menus.elementAt(i).equals(MainCanvas3.gameState.currentEntry)) {
                MainCanvas3.gameState.menus.removeElementAt(i);
            }
        }
        MainCanvas3.gameState.active = false;
        MainCanvas3.inputLocked = false;
    }

    /**
     * Handles one key code and always returns -1000. Digit keys 1, 3, 7 and 9 are handled first
     * and in every state. Otherwise, while the menu is open and auto-fight is off, key actions 2
     * and 5 move the slot and action 8 or code -6 confirms it. While a target is being picked,
     * actions 1 and 6 cycle targets, action 8 or -6 confirms and -7 cancels.
     */
    public final int getValue(int key) {
        // -1000 is the "no key" value that callers pass in and that this method hands back.
        if (key == -1000) {
            return -1000;
        }
        // Key code 42 is '*'; it only cycles speedMode and consumes the key.
        if (key == 42) {
            speedMode = (byte) ((speedMode + 1) % 3);
            return -1000;
        }
        // For non-digit keys this value falls outside 0..9 and matches none of the digit branches
        // below.
        int digit = key - 48;
        int keyAction = MainCanvas3.mapKeyCode(key);
        // Read once before the branches so every later test in this call sees the same auto-fight
        // state.
        boolean autoFighting = MainCanvas3.autoFight;
        // Digits 1 and 3 send a prefixed command carrying the digit itself, whatever screen state
        // the battle is in.
        if (digit == 1 || digit == 3) {
            MainCanvas3.sendCommand(new StringBuffer().append("\u001cf").append(String.valueOf(digit)).toString());
        } else if (digit == 7) {
            MainCanvas3.sendCommand("\u001c".concat(String.valueOf(digit)));
        } else if (digit == 9) {
            // Toggles auto-fight locally and on the server. Turning it off also hides the menu and
            // bars until a server command reopens them.
            MainCanvas3.sendCommand("f9");
            MainCanvas3.autoFight = !MainCanvas3.autoFight;
            MainCanvas3.gameState.showMessage(new StringBuffer().append("<msg>正在").append(MainCanvas3.autoFight ? "打开" : "关闭").append("自动战斗，请等待").toString());
            if (!MainCanvas3.autoFight) {
                menuIndex = -1;
                showHpBars = false;
            }
        } else if (menuIndex >= 0 && !autoFighting) {
            // Moving back wraps from slot 0 to slot 4. With shut set, slot 2 steps straight to 0;
            // for example 2 goes to 0, and 0 then wraps to 4.
            if (keyAction == 2) {
                if (shut && menuIndex == 2) {
                    menuIndex -= 2;
                } else {
                    menuIndex--;
                }
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
            } else if (keyAction == 5) {
                if (shut && menuIndex == 0) {
                    menuIndex += 2;
                } else {
                    menuIndex++;
                }
                if (menuIndex > 4) {
                    menuIndex = 0;
                }
            } else if (keyAction == 8 || key == -6) {
                // Pet branch, used during the user's turn or while a second choice is pending.
                // Nothing happens unless ownPetIndex is above 0, and every path ends with the menu
                // hidden.
                if (userTurn || selecting) {
                    if (ownPetIndex > 0) {
                        // Slot 0 enters target mode with filter 2 (living side-1 actors) and the
                        // "peta " prefix; the target's id is added on confirm.
                        if (menuIndex == 0) {
                            selectType = 2;
                            showHpBars = true;
                            targetIndex = 0;
                            actionPrefix = "peta ";
                            findTarget(selectType, true);
                        } else if (menuIndex == 2) {
                            // With no item known, a notice is shown. Otherwise the text stored in
                            // sessionStore under the item name is preferred, falling back to the
                            // name itself.
                            if (itemName == null) {
                                MainCanvas3.gameState.showMessage("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                            } else if (MainCanvas3.sessionStore.get(itemName, MainCanvas3.frameCounter) != null) {
                                MainCanvas3.gameState.showMessage((String) MainCanvas3.sessionStore.get(itemName, MainCanvas3.frameCounter), true);
                            } else {
                                MainCanvas3.gameState.showMessage(itemName, true);
                            }
                            menuIndex = -1;
                        } else if (menuIndex == 1) {
                            if (petSkillName == null) {
                                MainCanvas3.gameState.showMessage("<pmg(g:z)>你的宠物还没有学会任何技能。");
                            } else if (MainCanvas3.sessionStore.get(petSkillName, MainCanvas3.frameCounter) != null) {
                                MainCanvas3.gameState.showMessage((String) MainCanvas3.sessionStore.get(petSkillName, MainCanvas3.frameCounter), true);
                            } else {
                                MainCanvas3.gameState.showMessage(petSkillName, true);
                            }
                        } else if (menuIndex == 4) {
                            // Slots 4 and 3 send pet commands directly, then advanceTurn decides
                            // whether the menu reopens.
                            MainCanvas3.sendCommand("pete");
                            advanceTurn();
                            menuIndex = -1;
                        } else if (menuIndex == 3) {
                            MainCanvas3.sendCommand("petr");
                            advanceTurn();
                        }
                        menuIndex = -1;
                    }
                } else if (menuIndex == 0) {
                    selectType = 2;
                    showHpBars = true;
                    targetIndex = 0;
                    actionPrefix = "attack ";
                    findTarget(selectType, true);
                    menuIndex = -1;
                } else if (menuIndex == 2) {
                    if (itemName == null) {
                        MainCanvas3.gameState.showMessage("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                    } else {
                        MainCanvas3.gameState.showMessage(itemName, true);
                    }
                    menuIndex = -1;
                } else if (menuIndex == 1) {
                    if (skillName == null) {
                        MainCanvas3.gameState.showMessage("<pmg(g:z)>你当前没有可用的战斗技能。");
                    } else if (MainCanvas3.sessionStore.get(skillName, MainCanvas3.frameCounter) != null) {
                        MainCanvas3.gameState.showMessage((String) MainCanvas3.sessionStore.get(skillName, MainCanvas3.frameCounter), true);
                    } else {
                        MainCanvas3.gameState.showMessage(skillName, true);
                    }
                    menuIndex = -1;
                } else if (menuIndex == 4) {
                    // Escape and defend need no target, so they are sent at once and advanceTurn
                    // moves on to any pet choice.
                    MainCanvas3.sendCommand("escape");
                    advanceTurn();
                } else if (menuIndex == 3) {
                    MainCanvas3.sendCommand("recovery");
                    advanceTurn();
                }
                // Passes the menu command to updateCommandStack; the cancel branch below re-queues
                // whatever commandStack.peek returns.
                MainCanvas3.updateCommandStack("<r>fmenu", 'a');
            }
        } else if (selectType >= 0 && !autoFighting) {
            if (keyAction == 8 || key == -6) {
                // Sends prefix plus the highlighted actor's id, for example "attack 12". It then
                // ends target mode and empties commandStack; advanceTurn runs only when userTurn
                // is false.
                BattleActor target = (BattleActor) characters.elementAt(targetIndex);
                MainCanvas3.sendCommand(new StringBuffer().append(actionPrefix).append(target.actorId).toString());
                clearTargets();
                showHpBars = false;
                MainCanvas3.commandStack.removeAllElements();
                if (!userTurn) {
                    advanceTurn();
                }
            } else if (keyAction == 1) {
                findTarget(selectType, false);
            } else if (keyAction == 6) {
                findTarget(selectType, true);
            } else if (key == -7) {
                showHpBars = false;
                clearTargets();
                MainCanvas3.messageQueue.addElement(MainCanvas3.commandStack.peek());
                actionPrefix = "";
                menuIndex = 0;
            }
        }
        return -1000;
    }

    /**
     * Pointer handler that always returns null. A non-null point hits, in order, the soft buttons,
     * the five menu slots, actors during target selection, the auto-fight banner, and finally the
     * shared pad handler. A null point checks for a long press on a menu slot.
     */
    public final int[] remap(int[] point) {
        SpriteAnimation anim;
        if (point != null) {
            if (MainCanvas3.isInLeftButton(point)) {
                getValue(-6);
                return null;
            }
            if (MainCanvas3.isInRightButton(point)) {
                getValue(-7);
                return null;
            }
            if (menuIndex != -1) {
                int unused = 0;
                // Five 34-pixel slots start at screenWidth/2 - 83. On a width of 240 that is x =
                // 37, so slot 2 spans 105..138. A first tap selects a slot and a second tap on the
                // same slot confirms it.
                int x = screenWidth / 2 - 86 + 3;
                int y = MainCanvas3.screenHeight * 3 / 4;
                for (int slot = 0; slot < 5; slot++) {
                    if (MainCanvas3.isInRect(point, x + slot * 34, y, 34, 34)) {
                        if (menuIndex != slot) {
                            menuIndex = (byte) slot;
                        } else {
                            getValue(-6);
                        }
                        return null;
                    }
                }
            }
            if (selectType >= 0 && !MainCanvas3.autoFight) {
                anim = null;
                // anim is reset only before the loop, so an actor whose spriteId is -1 reuses the
                // previous actor's sprite, or sprite 54 for the first one, to size its hit box.
                for (int i = 0; i < characters.size(); i++) {
                    int hitType = 10000;
                    BattleActor actor;
                    if ((actor = (BattleActor) characters.elementAt(i)).spriteId != -1) {
                        anim = BattleActor.loadSprite(actor.spriteId);
                    }
                    if (anim == null) {
                        anim = BattleActor.loadSprite(54);
                    }
                    // Hit box is 40 pixels wide, centred on homeX + 8, and as tall as the sprite's
                    // maxDelay above homeY.
                    if (MainCanvas3.isInRect(point, actor.homeX + 8 - 20, actor.homeY - anim.maxDelay, 40, anim.maxDelay)) {
                        // Only the first matching category is taken, so taps can select targets
                        // only for selectType 1, 2, 6 or 7. A living side-0 actor reports 1 even
                        // when its id equals myId.
                        if (actor.side == 0 && !actor.dead) {
                            hitType = 1;
                        } else if (actor.side == 1 && !actor.dead) {
                            hitType = 2;
                        } else if (actor.actorId == myId) {
                            hitType = 6;
                        } else if (actor.side == 0 && actor.dead) {
                            hitType = 7;
                        }
                        // A first tap moves the highlight to the tapped actor; tapping the
                        // highlighted actor again confirms through getValue(-6).
                        if (hitType == selectType) {
                            if (targetIndex != i) {
                                ((BattleActor) characters.elementAt(targetIndex)).targeted = false;
                                targetIndex = (byte) i;
                                actor.targeted = true;
                            } else {
                                getValue(-6);
                            }
                            return null;
                        }
                    }
                }
            }
            // Same rectangle draw uses for autoImage. A tap sends key code 57 ('9'), which toggles
            // auto-fight.
            if (MainCanvas3.autoFight && MainCanvas3.isInRect(point, MainCanvas3.screenWidth / 2 - 52, MainCanvas3.fontHeight, 104, 13)) {
                getValue(57);
                return null;
            }
            if (MainCanvas3.handlePadTouch(this)) {
                return null;
            }
        } else if (MainCanvas3.activePointer != null && menuIndex != -1) {
            int unused = 0;
            int x = screenWidth / 2 - 86 + 3;
            int y = MainCanvas3.screenHeight * 3 / 4;
            for (int slot = 0; slot < 5; slot++) {
                // Holding the pointer on a slot for more than 7 ticks confirms it. activePointer
                // is cleared so one press confirms only once.
                if (MainCanvas3.isInRect(MainCanvas3.activePointer, x + slot * 34, y, 34, 34) && MainCanvas3.holdTicks > 7) {
                    getValue(-6);
                    MainCanvas3.activePointer = null;
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public final byte encode(Vector vector) {
        int index = 0;
        Object unused = null;
        while (index < vector.size()) {
            Object item = vector.elementAt(index);
            byte result = 0;
            if (!item.getClass().isArray()) {
                result = handleCommand((String) item);
            }
            if (result != 0) {
                if (vector.size() > index && result != -2) {
                    vector.removeElementAt(index);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
            index++;
        }
        return 0;
    }

    @Override
    public final void draw(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        if (fadeTimer > 0 && !MainCanvas3.autoFight) {
            fadeTimer--;
            if (fadeTimer == 0) {
                menuIndex = 0;
                turnTimer = 25;
                showHpBars = true;
                fadeTimer = -1;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Anchor 20 is TOP|LEFT in the MIDP Graphics constants; 17, used for centred strings, is
        // TOP|HCENTER.
        graphics.drawImage(background, 0, 0, 20);
        Object unused = null;
        int actionCount = pendingActions.size();
        graphics.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        // Every actor is made visible again each frame; playMove clears this flag while it draws
        // an actor's attack sequence in its place.
        for (int i = 0; i < characters.size(); i++) {
            BattleActor actor;
            (actor = (BattleActor) characters.elementAt(i)).visible = true;
        }
        // All results are gathered first and removed from the back, so removals never shift
        // entries that still need their result checked.
        byte[] results = new byte[actionCount];
        for (int i = 0; i < actionCount; i++) {
            results[i] = playAction(graphics, (ScriptCommand3) pendingActions.elementAt(i));
        }
        for (int i = actionCount - 1; i >= 0; i--) {
            if (results[i] != 0) {
                pendingActions.removeElementAt(i);
            }
        }
        drawCharacters(graphics, characters);
        int bubbleCount;
        // Iterates backwards so that removing a finished tween does not skip the one after it.
        for (int i = (bubbleCount = bubbles.size()) - 1; i >= 0; i--) {
            SpriteTween tween;
            if ((tween = (SpriteTween) bubbles.elementAt(i)).animate(graphics, MainCanvas3.frameCounter)) {
                bubbles.removeElementAt(i);
            }
        }
        for (int i = 0; i < characters.size(); i++) {
            BattleActor actor;
            int barX = (actor = (BattleActor) characters.elementAt(i)).x - 8;
            int barY = actor.y;
            // addTopText sets hitTicks to 15; pendingDamage is kept until that countdown reaches
            // zero.
            if (actor.hitTicks > 0) {
                actor.hitTicks--;
            } else {
                actor.pendingDamage = 0;
            }
            if (showHpBars) {
                if (bloodImage == null) {
                    bloodImage = MainCanvas3.loadImage("blood");
                }
                // The first draw shows the empty 22 x 7 bar frame. The fill is then clipped to
                // (value+4)/5 pixels of a 20-pixel track, which is 20 at 100, 10 at 50 and 1 at 1,
                // and grows from the left when direction is 1 and from the right otherwise. The
                // image is drawn 22 pixels to the left so its filled section lands inside the
                // clip.
                graphics.setClip(barX - 1, barY, 22, 7);
                graphics.drawImage(bloodImage, barX - 1, barY, 20);
                if (actor.direction == 1) {
                    graphics.setClip(barX + 1, barY + 1, (actor.hpBar + 4) / 5, 2);
                } else {
                    graphics.setClip(barX + (20 - (actor.hpBar + 4) / 5), barY + 1, (actor.hpBar + 4) / 5, 2);
                }
                graphics.drawImage(bloodImage, barX - 22, barY, 20);
                graphics.setColor(255);
                if (actor.direction == 1) {
                    // Same as the HP fill, but on the row 3 pixels lower and sized from mpBar.
                    graphics.setClip(barX + 1, barY + 4, (actor.mpBar + 4) / 5, 2);
                } else {
                    graphics.setClip(barX + (20 - (actor.mpBar + 4) / 5), barY + 4, (actor.mpBar + 4) / 5, 2);
                }
                graphics.drawImage(bloodImage, barX - 22, barY, 20);
            }
        }
        if (menuIndex >= 0) {
            int labelIndex;
            if (selecting) {
                labelIndex = menuLabels[menuIndex].length - 1;
            } else {
                labelIndex = 0;
            }
            graphics.setColor(0);
            // Drawn twice, in black and then in white offset by one pixel up and left, to give the
            // label a shadow.
            graphics.drawString(menuLabels[menuIndex][labelIndex], screenWidth >> 1, screenHeight / 4, 17);
            graphics.setColor(16777215);
            graphics.drawString(menuLabels[menuIndex][labelIndex], (screenWidth >> 1) - 1, screenHeight / 4 - 1, 17);
        }
        for (int i = 0; i < characters.size(); i++) {
            BattleActor actor;
            int boxY = (actor = (BattleActor) characters.elementAt(i)).y - 16;
            // Speech bubbles last bubbleTicks frames above the sprite. When bubbleX is set the
            // bubble stays at its pinned point. The box is clamped between x = 5 and screenWidth -
            // boxWidth - 9; on 240 pixels with a 100-pixel box that caps boxX at 131.
            if (actor.speech != null && actor.bubbleTicks > 0) {
                int boxWidth = actor.speech[0].width;
                int boxX = actor.x - boxWidth / 2 + 8;
                if (actor.bubbleX > -1) {
                    boxX = actor.bubbleX;
                    boxY = actor.bubbleY;
                }
                if (boxX < 5) {
                    boxX = 5;
                }
                if (boxX > MainCanvas3.screenWidth - boxWidth - 9) {
                    boxX = MainCanvas3.screenWidth - boxWidth - 9;
                }
                actor.bubbleTicks--;
                graphics.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
                int boxHeight;
                // A single line uses its own height; two lines reserve (fontHeight + 4) * 2.
                if (actor.speech[1] == null) {
                    boxHeight = actor.speech[0].height;
                } else {
                    boxHeight = (MainCanvas3.fontHeight + 4) * 2;
                }
                graphics.setColor(16777215);
                graphics.fillRoundRect(boxX - 4, boxY - actor.spriteHeight - 0 - boxHeight - 4, boxWidth + 8, boxHeight + 4, 8, 8);
                graphics.setColor(0);
                graphics.drawRoundRect(boxX - 4, boxY - actor.spriteHeight - 0 - boxHeight - 4, boxWidth + 8, boxHeight + 4, 8, 8);
                int lineOffset = 0;
                for (int line = 0; line < 2 && actor.speech[line] != null; line++) {
                    actor.speech[line].draw(graphics, 16777215, boxX, boxY - actor.spriteHeight - 0 - boxHeight + lineOffset, false);
                    lineOffset += actor.speech[line].height;
                }
                int tailX;
                // The tail follows the actor but is kept at least 20 pixels inside both ends of
                // the box.
                if ((tailX = actor.x + 8) < boxX + 20) {
                    tailX = boxX + 20;
                } else if (tailX > boxX + boxWidth - 20) {
                    tailX = boxX + boxWidth - 20;
                }
                if (saImage == null) {
                    saImage = MainCanvas3.loadImage("sa");
                }
                graphics.drawImage(saImage, tailX, boxY - actor.spriteHeight - 0, 17);
            } else {
                // Once the bubble expires its text is dropped, and any effect set by "<r>effect"
                // is drawn in its place.
                actor.speech = null;
                if (actor.effectType >= 0) {
                    actor.drawEffect(graphics, actor.x, boxY - actor.spriteHeight);
                }
            }
        }
        if (MainCanvas3.autoFight) {
            graphics.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
            if (autoImage == null) {
                autoImage = MainCanvas3.loadImage("auto");
            }
            graphics.drawImage(autoImage, MainCanvas3.screenWidth / 2 - 52, MainCanvas3.fontHeight, 20);
        } else {
            if (turnTimer >= 0) {
                // Cycles four consecutive cells as the timer background, one per frame.
                MainCanvas3.instance.drawCell(graphics, screenWidth / 2 - 17, screenHeight - 16, 36 + MainCanvas3.frameCounter % 4);
                MainCanvas3.instance.drawNumberText(graphics, screenWidth / 2, screenHeight - 13, String.valueOf(turnTimer), 0, -1);
                if (MainCanvas3.frameCounter % 10 == 0) {
                    turnTimer--;
                }
                // When the countdown runs out, any pending target selection is abandoned.
                if (turnTimer < 0) {
                    clearTargets();
                }
            }
            if (menuIndex >= 0 && menuIndex <= 4) {
                drawMenuBar(graphics, screenWidth / 2 - 80, MainCanvas3.screenHeight * 3 / 4, menuIndex);
                MainCanvas3.instance.drawSoftKeys(graphics, "确定", null, false);
                if (ownPetIndex > 0 && (userTurn || selecting)) {
                    MainCanvas3.drawColoredText(graphics, 0, 0, "选择宠物的动作", 16777215, 20);
                }
            }
            if (selectType >= 0) {
                MainCanvas3.instance.drawSoftKeys(graphics, "确定", "返回", false);
            }
            // The "choose target" prompt appears only for filters 2 and 11.
            if (selectType == 2 || selectType == 11) {
                MainCanvas3.drawColoredText(graphics, 0, 0, "请选择目标", 16777215, 20);
            }
            // The round text is measured with the current font so that it sits centred across the
            // screen width.
            MainCanvas3.drawColoredText(graphics, (MainCanvas3.screenWidth - MainCanvas3.font.stringWidth(new StringBuffer().append("\u7b2c").append(round).append("\u56de\u5408").toString())) / 2, 0, new StringBuffer().append("\u7b2c").append(round).append("\u56de\u5408").toString(), 16777215, 20);
        }
    }

    /**
     * Draws the menu bar in three layers: the "tou7" background clipped to 160 x 32, the fmenu
     * sheet offset by (-40, -16), then a 40 x 40 highlight around the selected slot at a 32-pixel
     * pitch. Last comes the selected slot's 25 x 13 label strip, shifted by selected * 25 so that
     * the strip lines up above the slot. For selected 2 the clip is x+68..x+93 and the sheet is
     * drawn at x+14.
     */
    private void drawMenuBar(Graphics graphics, int x, int y, int selected) {
        graphics.setClip(x, y, 160, 32);
        graphics.drawImage(MainCanvas3.getCachedImage("tou7"), x, y, 20);
        if (menuImage == null) {
            menuImage = MainCanvas3.loadImage("fmenu");
        }
        graphics.drawImage(menuImage, x - 40, y - 16, 20);
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(x + selected * 32 - 3, y - 3, 40, 40);
        graphics.drawImage(menuImage, x + selected * 32 - 3, y - 16, 0);
        graphics.setClip(x + selected * 32 + 4, y - 16, 25, 13);
        graphics.drawImage(menuImage, x + selected * 32 + 4 - selected * 25, y - 16, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Applies one "<r>" server command to the scene. It returns 1 when the command is consumed, 0
     * to leave it queued (unknown tags, "<r>user", or an emotion for an unknown actor), and -2
     * after switching to the map screen. Fixed substring offsets skip the tag and one separator
     * character, for example 9 for "<r>skill".
     */
    private byte handleCommand(String command) {
        // An action ends manual input: bars, menu and timer are hidden. The command is parsed
        // against the current frame and queued for draw.
        if (command.startsWith("<r>act")) {
            showHpBars = false;
            MainCanvas3.messageTimer = -1;
            menuIndex = -1;
            turnTimer = -1;
            ScriptCommand3 action;
            (action = new ScriptCommand3()).parse(command, MainCanvas3.frameCounter);
            pendingActions.addElement(action);
            if (selectType != -1) {
                clearTargets();
            }
            return 1;
        }
        // Starts a new turn: the timer is reset, and the menu opens unless auto-fight is on.
        if (command.equals("<r>fight")) {
            turnTimer = 25;
            if (!MainCanvas3.autoFight) {
                menuIndex = 0;
                showHpBars = true;
            }
            return 1;
        }
        if (command.startsWith("<r>fmenu")) {
            if (!MainCanvas3.autoFight) {
                menuIndex = 0;
                showHpBars = true;
            }
            MainCanvas3.commandStack.removeAllElements();
            return 1;
        }
        if (command.startsWith("<r>cnt")) {
            MainCanvas3.inputLocked = false;
            MainCanvas3.messageTimer = -1;
            MainCanvas3.instance.menu.active = false;
            return 1;
        }
        if (command.startsWith("<r>select")) {
            // The filter code is the number between the tag and the first comma. For example,
            // "<r>select2,attack" gives selectType 2 and the prefix "attack ".
            selectType = Byte.parseByte(command.substring(9, command.indexOf(",")));
            // Filter 8 needs no choice: the prefix is sent at once with the id of characters[0],
            // and the turn moves on.
            if (selectType == 8) {
                actionPrefix = new StringBuffer().append(command.substring(11)).append(" ").toString();
                showHpBars = true;
                targetIndex = 0;
                BattleActor target = (BattleActor) characters.elementAt(targetIndex);
                MainCanvas3.sendCommand(new StringBuffer().append(actionPrefix).append(target.actorId).toString());
                clearTargets();
                showHpBars = false;
                MainCanvas3.commandStack.removeAllElements();
                advanceTurn();
            } else {
                int commaIndex;
                if ((commaIndex = command.indexOf(",")) == -1) {
                    actionPrefix = new StringBuffer().append(command.substring(11)).append(" ").toString();
                } else {
                    actionPrefix = new StringBuffer().append(command.substring(commaIndex + 1)).append(" ").toString();
                }
                showHpBars = true;
                targetIndex = 0;
                // If no actor matches the filter, the menu reopens at slot 0 and a notice is
                // queued instead.
                if (findTarget(selectType, true) == null) {
                    menuIndex = 0;
                    actionPrefix = null;
                    MainCanvas3.messageQueue.addElement("<pmg>没有合适的对象");
                }
            }
            return 1;
        }
        if (command.startsWith("<r>step")) {
            int id;
            BattleActor actor;
            if ((actor = findPersonById(id = Integer.parseInt(command.substring(8)))) != null && !actor.dead) {
                // Steps the living actor 16 pixels from home: forward when direction is 1,
                // backward when it is 0.
                actor.x = actor.homeX + 16 * (actor.direction * 2 - 1);
            }
            return 1;
        }
        if (command.startsWith("<r>lm")) {
            // Format "<r>lm id,hp,mp"; the bars are only updated for an id that exists.
            Tokenizer3.begin(command, 6, ",");
            BattleActor actor;
            if ((actor = findPersonById(Integer.parseInt(Tokenizer3.nextToken()))) != null) {
                actor.hpBar = Integer.parseInt(Tokenizer3.nextToken());
                actor.mpBar = Integer.parseInt(Tokenizer3.nextToken());
            }
            return 1;
        }
        if (command.startsWith("<r>auto")) {
            if (command.charAt(8) == '1') {
                MainCanvas3.autoFight = true;
                MainCanvas3.gameState.showMessage("<msg>开始自动战斗");
                menuIndex = -1;
                selectType = -1;
                clearTargets();
            } else {
                MainCanvas3.autoFight = false;
                MainCanvas3.gameState.showMessage("<msg>自动战斗已经关闭");
            }
            return 1;
        }
        if (command.startsWith("<r>walk") || command.startsWith("<r>follow")) {
            MainCanvas3.activeScreen = new MapView();
            MapView.player = null;
            // Math.abs of a remainder by 3 plus 2 gives a fade speed from 2 to 4.
            MainCanvas3.instance.menu.startFade(Math.abs(MainCanvas3.random.nextInt() % 3) + 2, false);
            System.gc();
            // -2 makes encode stop and leave this command in the vector.
            return -2;
        }
        if (command.startsWith("<r>person")) {
            characters.addElement(parsePerson(command));
            return 1;
        }
        if (command.startsWith("<r>skill")) {
            // "<r>skill" is 8 characters, so anything shorter than 10 carries no name after the
            // separator.
            if (command.length() < 10) {
                skillName = null;
            } else {
                skillName = command.substring(9);
            }
            return 1;
        }
        if (command.startsWith("<r>item")) {
            if (command.length() < 9) {
                itemName = null;
            } else {
                itemName = command.substring(8);
            }
            return 1;
        }
        if (command.startsWith("<r>ownpet")) {
            // A single digit, converted by subtracting '0'.
            ownPetIndex = command.charAt(9) - 48;
            return 1;
        }
        if (command.startsWith("<r>user")) {
            userTurn = command.charAt(7) == '0';
            // Returning 0 leaves the command in the vector after userTurn is updated.
            return 0;
        }
        if (command.startsWith("<r>peti")) {
            if (command.length() >= 8) {
                command.substring(7);
            }
            return 1;
        }
        if (command.startsWith("<r>pets")) {
            if (command.length() < 8) {
                petSkillName = null;
            } else {
                petSkillName = command.substring(7);
            }
            return 1;
        }
        if (command.startsWith("<r>endfight")) {
            // Stops action '9' from restarting the menu fade at the end of the next round.
            fightEnded = true;
            return 1;
        }
        if (command.startsWith("<r>quake")) {
            // Format "<r>quake delay,frames", copied into MainCanvas3's shake state.
            Tokenizer3.begin(command, 9, ",");
            MainCanvas3.shakeDelay = Integer.parseInt(Tokenizer3.nextToken());
            MainCanvas3.shakeFrames = Integer.parseInt(Tokenizer3.nextToken());
            return 1;
        }
        if (command.startsWith("<r>dXYZ")) {
            // Format "<r>dXYZ id,col,row[,pose]". The cell is converted to pixels through
            // computePosition. A non-numeric rest pose falls back to 6 for side 0 and 4 for side
            // 1.
            Tokenizer3.begin(command, 8, ",");
            BattleActor actor = findPersonById(Integer.parseInt(Tokenizer3.nextToken()));
            int cellX = Integer.parseInt(Tokenizer3.nextToken());
            int cellY = Integer.parseInt(Tokenizer3.nextToken());
            if (actor != null) {
                actor.homeX = computePosition(cellX, cellY)[0];
                actor.homeY = computePosition(cellX, cellY)[1];
            }
            try {
                actor.restPose = Integer.parseInt(Tokenizer3.nextToken());
                return 1;
            } catch (NumberFormatException e) {
                actor.restPose = actor.side == 0 ? 6 : 4;
                return 1;
            }
        }
        if (command.startsWith("<r>emotion")) {
            // Format "<r>emotion id,ticks,emotion,flag". A flag of "n" pins the bubble over the
            // actor's current position so it does not follow later moves.
            Tokenizer3.begin(command, 11, ",");
            BattleActor actor;
            if ((actor = findPersonById(Integer.parseInt(Tokenizer3.nextToken()))) == null) {
                return 0;
            }
            actor.bubbleTicks = Integer.parseInt(Tokenizer3.nextToken());
            actor.setEmotion(Tokenizer3.nextToken());
            if ("n".equals(Tokenizer3.nextToken())) {
                actor.bubbleX = actor.x - actor.speech[0].width / 2 + 8;
                actor.bubbleY = actor.y - 16;
            }
            return 1;
        }
        if (command.startsWith("<r>effect")) {
            // Format "<r>effect id,value". effectType 2 makes draw call drawEffect whenever the
            // actor has no bubble showing.
            Tokenizer3.begin(command, 10, ",");
            BattleActor actor;
            (actor = findPersonById(Integer.parseInt(Tokenizer3.nextToken()))).effectType = 2;
            actor.effectValue = Integer.parseInt(Tokenizer3.nextToken());
            if (actor == null) {
                return 0;
            }
            return 1;
        }
        if (command.startsWith("<r>shut")) {
            String value;
            if ((value = command.substring(7)).equals("1")) {
                shut = true;
            } else {
                shut = false;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Moves the turn state after a command is sent. During the user's turn the menu reopens in
     * selecting mode. An open selecting step is closed. Otherwise, an actor with a pet gets a
     * second, selecting menu with the prefix cleared.
     */
    private void advanceTurn() {
        if (userTurn) {
            actionPrefix = null;
            menuIndex = 0;
            selecting = true;
        } else if (selecting) {
            selecting = false;
        } else if (ownPetIndex > 0) {
            actionPrefix = null;
            menuIndex = 0;
            selecting = true;
        }
    }

    /**
     * Builds an actor from "<r>person". The first 15 characters are a header; character 10 gives
     * the side and character 12 the direction digit. The rest is comma-separated: name,
     * frameCount, frameCount frame ids, id, hp, mp, dead flag, column, row. With frameCount 2,
     * parts[4] is the id and parts[8] and parts[9] are the cell.
     */
    private static BattleActor parsePerson(String command) {
        BattleActor actor;
        (actor = new BattleActor()).visible = true;
        String[] parts;
        String nameText = (parts = Tokenizer3.split(command.substring(15), ","))[0];
        int frameCount = Integer.parseInt(parts[1]);
        actor.frames = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            if (parts[i + 2] != null && parts[i + 2].length() > 0) {
                actor.frames[i] = Integer.parseInt(parts[i + 2]);
            }
        }
        int spriteId;
        // The first frame value always becomes spriteId; when it is above 12, the frame list
        // itself is discarded.
        if ((spriteId = actor.frames[0]) > 12) {
            actor.frames = null;
        }
        actor.spriteId = (short) spriteId;
        if (BattleActor.loadSprite(actor.spriteId) != null) {
            actor.spriteHeight = BattleActor.loadSprite(actor.spriteId).maxDelay;
        }
        actor.spriteWidth = 32;
        actor.actorId = (short) Integer.parseInt(parts[2 + frameCount]);
        actor.hpBar = Integer.parseInt(parts[3 + frameCount]);
        actor.mpBar = Integer.parseInt(parts[4 + frameCount]);
        actor.dead = "1".equals(parts[5 + frameCount]);
        int hasPosition = 0;
        String cellX = parts[6 + frameCount];
        String cellY = parts[7 + frameCount];
        // Empty or "0" coordinates keep the default. Only a usable row sets hasPosition, which
        // then enables side, pose and pixel placement.
        if (cellX != null && !"".equals(cellX) && !"0".equals(cellX)) {
            actor.homeX = Integer.parseInt(cellX);
        }
        if (cellY != null && !"".equals(cellY) && !"0".equals(cellY)) {
            actor.homeY = Integer.parseInt(cellY);
            hasPosition = 1;
        }
        actor.setText(nameText, 1000);
        // A leading ':' on the display name is removed before drawing.
        if (actor.names[0].startsWith(":")) {
            actor.names[0] = actor.names[0].substring(1);
        }
        actor.direction = (byte) (command.charAt(12) - 48);
        if (hasPosition != 0) {
            if (command.charAt(10) == '0') {
                actor.side = 0;
            } else {
                actor.side = 1;
            }
            // Facing is chosen from direction (pose 1 for 0, otherwise 3), and restPose remembers
            // it for action 'r'.
            if (actor.direction == 0) {
                actor.pose = 1;
            } else {
                actor.pose = 3;
            }
            actor.restPose = actor.pose;
            SpriteAnimation anim;
            if ((anim = BattleActor.loadSprite(actor.spriteId)) != null) {
                actor.spriteHeight = anim.maxDelay;
            } else {
                actor.spriteHeight = 40;
            }
            // Turns the cell into pixels and then overwrites homeX/homeY with them. For cell
            // (3,10) on 240 x 320 the centre is (45,130), so x = 45 + 16 - 8 = 53. With a sprite
            // height of 40, y = 130 + 20 = 150.
            actor.x = computePosition(actor.homeX, actor.homeY)[0] + actor.spriteWidth / 2 - 8;
            actor.y = computePosition(actor.homeX, actor.homeY)[1] + (actor.spriteHeight + 1) / 2;
            actor.homeX = actor.x;
            actor.homeY = actor.y;
        }
        return actor;
    }

    /**
     * Draws every visible actor with a sprite. The name and its shadow come first unless hideNames
     * is set; dead actors use pose 14 below id 20 and 13 otherwise. Targeted actors also get a
     * cursor cell 20 pixels to the side and a coloured copy of the name. The coloured name lands
     * on the same spot as the white name drawn above it.
     */
    private static void drawCharacters(Graphics graphics, Vector actors) {
        for (int i = 0; i < actors.size(); i++) {
            BattleActor actor;
            int x = (actor = (BattleActor) actors.elementAt(i)).x;
            int y = actor.y;
            if (actor.visible) {
                if (!MainCanvas3.hideNames) {
                    graphics.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
                    graphics.setColor(0);
                    graphics.drawString(actor.names[0], x + 1, actor.y - actor.spriteHeight - MainCanvas3.fontHeight, 17);
                    graphics.setColor(16777215);
                    graphics.drawString(actor.names[0], x, actor.y - actor.spriteHeight - MainCanvas3.fontHeight - 1, 17);
                }
                SpriteAnimation anim = null;
                if (actor.spriteId != -1) {
                    anim = BattleActor.loadSprite(actor.spriteId);
                }
                if (anim == null) {
                    continue;
                }
                if (actor.dead) {
                    if (actor.actorId < 20) {
                        actor.pose = 14;
                    } else {
                        actor.pose = 13;
                    }
                }
                actor.spriteHeight = anim.maxDelay;
                anim.draw(graphics, actor.frames, x, y, actor.pose, MainCanvas3.frameCounter);
                if (actor.direction == 1) {
                    x += 20;
                } else {
                    x -= 20;
                }
                int cursorY = y - actor.spriteHeight / 2;
                if (actor.targeted) {
                    cursorY -= 2;
                    // Cursor cell 40 or 41 is picked from side and direction; side-0 cursors sit
                    // 10 pixels further out.
                    if (actor.side == 0) {
                        if (actor.direction == 1) {
                            MainCanvas3.instance.drawCell(graphics, x + 10, cursorY, 40);
                        } else {
                            MainCanvas3.instance.drawCell(graphics, x + 10, cursorY, 41);
                        }
                    } else if (actor.direction == 0) {
                        MainCanvas3.instance.drawCell(graphics, x, cursorY, 41);
                    } else {
                        MainCanvas3.instance.drawCell(graphics, x, cursorY, 40);
                    }
                }
                if (actor.targeted) {
                    int nameX = actor.x;
                    int nameY = actor.y - actor.spriteHeight - MainCanvas3.fontHeight - 10;
                    MainCanvas3.drawColoredText(graphics, nameX + 1, nameY + 10, actor.names[0], 0, 17);
                    MainCanvas3.drawColoredText(graphics, nameX, nameY + 9, actor.names[0], actor.nameColors[0], 17);
                }
            }
        }
    }

    /**
     * Clears every highlight, then finds and highlights the next actor matching the filter,
     * returning it or null. Forward searches from targetIndex+1 to the end, then wraps from 0 up
     * to targetIndex. With 5 actors and targetIndex 3 it checks 4, 0, 1, 2, 3, and backwards it
     * checks 2, 1, 0, 4, 3. Filter 8 returns null at once because "<r>select" handles it without a
     * search.
     */
    private BattleActor findTarget(int type, boolean forward) {
        Object unused = null;
        if (type == 8) {
            return null;
        }
        int size = characters.size();

        for (int i = 0; i < size; i++) {
            ((BattleActor) characters.elementAt(i)).targeted = false;
        }

        if (type == 8) {
            characters.elementAt(targetIndex);
            int idx;
            if ((idx = targetIndex + 1) < size) {
                BattleActor t = (BattleActor) characters.elementAt(idx);
                targetIndex = (byte) idx;
                t.targeted = true;
                return t;
            }
            if (0 <= targetIndex) {
                BattleActor t = (BattleActor) characters.elementAt(0);
                targetIndex = 0;
                t.targeted = true;
                return t;
            }
        }

        BattleActor candidate;
        if (forward) {
            for (int i = targetIndex + 1; i < size; i++) {
                candidate = (BattleActor) characters.elementAt(i);
                if (matchesTarget(type, candidate)) {
                    targetIndex = (byte) i;
                    candidate.targeted = true;
                    return candidate;
                }
            }
            for (int i = 0; i <= targetIndex; i++) {
                candidate = (BattleActor) characters.elementAt(i);
                if (matchesTarget(type, candidate)) {
                    targetIndex = (byte) i;
                    candidate.targeted = true;
                    return candidate;
                }
            }
        } else {
            for (int i = targetIndex - 1; i >= 0; i--) {
                candidate = (BattleActor) characters.elementAt(i);
                if (matchesTarget(type, candidate)) {
                    targetIndex = (byte) i;
                    candidate.targeted = true;
                    return candidate;
                }
            }
            for (int i = size - 1; i >= targetIndex; i--) {
                candidate = (BattleActor) characters.elementAt(i);
                if (matchesTarget(type, candidate)) {
                    targetIndex = (byte) i;
                    candidate.targeted = true;
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Filters by side, death flag and id. Codes 1 and 3 accept living side-0 actors, 2 and 4
     * living side-1 actors, 10 and 11 a side regardless of death, and 12 everyone. Code 8 and any
     * unlisted code match nothing.
     */
    private boolean matchesTarget(int type, BattleActor actor) {
        switch (type) {
            case 0:
                if (actor.actorId == myId + 3) return true;
                break;
            case 1:
                if (actor.side == 0 && !actor.dead) return true;
                break;
            case 2:
                if (actor.side == 1 && !actor.dead) return true;
                break;
            case 3:
                if (actor.side == 0 && !actor.dead) return true;
                break;
            case 4:
                if (actor.side == 1 && !actor.dead) return true;
                break;
            case 5:
                if (!actor.dead) return true;
                break;
            case 6:
                if (actor.actorId == myId) return true;
                break;
            case 7:
                if (actor.side == 0 && actor.dead) return true;
                break;
            case 9:
                if (actor.side == 1 && actor.dead) return true;
                break;
            case 10:
                if (actor.side == 0) return true;
                break;
            case 11:
                if (actor.side == 1) return true;
                break;
            case 12:
                return true;
        }
        return false;
    }

    /**
     * Plays one queued action for the current frame. Nothing happens until frameCounter reaches
     * action.duration, which serves as the start frame; elapsed counts frames since then. It
     * returns 0 to keep the action, and 1 or 2 to drop it. The text helpers null the field they
     * consume, so calling them on every frame adds each popup only once.
     */
    private byte playAction(Graphics graphics, ScriptCommand3 action) {
        if (MainCanvas3.frameCounter >= action.duration) {
            int elapsed = MainCanvas3.frameCounter - action.duration;
            BattleActor actor;
            // Type '0', hit reaction: the actor is pushed 8 pixels back on each of the first two
            // frames. From frame 4 it stands 16 pixels in front of home. It ends when its sequence
            // finishes, or after 2 frames if there is none.
            if (action.type == '0') {
                actor = findPersonById(action.value);
                if (elapsed < 2) {
                    if (actor.direction == 1) {
                        actor.x -= 8;
                    } else {
                        actor.x += 8;
                    }
                }
                if (action.text != null) {
                    addTopText(action, actor);
                }
                if (action.label != null) {
                    addSpeechBubble(actor, action);
                }
                if (action.content != null) {
                    addSideText(actor, action);
                }
                if (elapsed >= 4) {
                    actor.x = actor.homeX + (actor.direction * 2 - 1) * 16;
                    actor.y = actor.homeY;
                }
                if (action.hitStart != -1) {
                    if (playMove(graphics, action, actor.x, actor.y, actor.x, actor.y, action.duration, MainCanvas3.frameCounter) > 0) {
                        return 1;
                    }
                } else if (elapsed >= 2) {
                    return 1;
                }
            } else if (action.type == '1') {
                actor = findPersonById(action.value);
                BattleActor target = findPersonById(action.secondValue);
                if (elapsed < 4) {
                    actor.x += (target.x - actor.x) / 4;
                    actor.y += (target.y - actor.y) / 4;
                } else {
                    if (actor.side == 0) {
                        actor.x = target.x - 4;
                    } else {
                        actor.x = target.x + 4;
                    }
                    actor.y = target.y;
                }
                if (action.content != null) {
                    addCenterText(actor, action);
                }
                if (elapsed > 4) {
                    actor.x = actor.homeX + (actor.side * -2 + 1) * 16;
                    actor.y = actor.homeY;
                    return 1;
                }
            } else if (action.type == '2') {
                actor = findPersonById(action.value);
                if (action.content != null) {
                    addSideText(actor, action);
                }
                // Type '2': the top popup is held back until more than two frames have passed.
                if (elapsed > 2 && action.text != null) {
                    addTopText(action, actor);
                }
                if (action.label != null) {
                    addSpeechBubble(actor, action);
                }
                if (playMove(graphics, action, actor.x, actor.y, actor.x, actor.y, action.duration, MainCanvas3.frameCounter) > 0) {
                    return 1;
                }
            } else if (action.type == '3') {
                actor = findPersonById(action.value);
                int fromX = actor.x;
                int fromY = actor.y;
                int toX;
                int toY;
                // Type '3', projectile: secondValue -1 flies to the actor's own screen edge and 0
                // to the opposite edge, both at mid-height; any other value aims at that actor.
                if (action.secondValue == -1) {
                    if (actor.side == 0) {
                        toX = 32;
                    } else {
                        toX = screenWidth - 32;
                    }
                    toY = fromY = screenHeight / 2;
                } else if (action.secondValue == 0) {
                    if (actor.side == 0) {
                        toX = screenWidth - 32;
                    } else {
                        toX = 32;
                    }
                    toY = fromY = screenHeight / 2;
                } else {
                    BattleActor target;
                    toX = (target = findPersonById(action.secondValue)).x;
                    toY = target.y;
                }
                if (action.content != null) {
                    addCenterText(actor, action);
                }
                if (playMove(graphics, action, fromX, fromY, toX, toY, action.duration, MainCanvas3.frameCounter) > 0) {
                    return 1;
                }
            } else if (action.type == '4') {
                actor = findPersonById(action.value);
                actor.dead = true;
                return 1;
            } else if (action.type == '5') {
                actor = findPersonById(action.value);
                actor.dead = false;
                if (actor.direction == 0) {
                    actor.pose = 1;
                } else {
                    actor.pose = 3;
                }
                return 1;
            } else if (action.type == '6') {
                if ((actor = findPersonById(action.value)) != null) {
                    actor.x = actor.homeX + 16 * (actor.side * 2 - 1);
                }
                return 1;
            } else if (action.type == '7') {
                addCenterBanner(action);
                action.content = null;
                return 1;
            } else if (action.type == '8') {
                MainCanvas3.messageQueue.addElement(action.content);
                action.content = null;
                return 1;
            } else if (action.type == '9') {
                // Type '9', round end: the round counter goes up and all actors snap home. The
                // menu fade is queued unless the fight is over, and the server is told; returning
                // 2 drops the action.
                round++;
                int count = characters.size();
                for (int i = 0; i < count; i++) {
                    (actor = (BattleActor) characters.elementAt(i)).x = actor.homeX;
                    actor.y = actor.homeY;
                }
                if (!fightEnded) {
                    fadeTimer = 6;
                    showHpBars = true;
                }
                MainCanvas3.sendCommand("eft ");
                return 2;
            } else if (action.type == 'a') {
                // Type 'a': plays the effect on a grid of tiles extra pixels square. With extra 40
                // on 240 x 320 that is 6 x 8 tiles starting at (0,0).
                int columns = MainCanvas3.screenWidth / action.extra;
                int rows = MainCanvas3.screenHeight / action.extra;
                int originX = MainCanvas3.screenWidth - columns * action.extra >> 1;
                int originY = MainCanvas3.screenHeight - rows * action.extra >> 1;
                int finished = 0;
                for (int i = 0; i < columns; i++) {
                    for (int j = 0; j < rows; j++) {
                        finished |= playMove(graphics, action, originX + i * action.extra, originY + j * action.extra + action.extra, originX + i * action.extra, originY + j * action.extra + action.extra, action.duration, MainCanvas3.frameCounter);
                    }
                }
                if (finished > 0) {
                    return 1;
                }
            } else if (action.type == 'b') {
                // Type 'b': on its first frame the cell coordinates are converted to pixels and
                // written back into the action, so that later frames reuse the pixels.
                if (MainCanvas3.frameCounter == action.duration) {
                    int[] position = computePosition(action.rangeStart, action.rangeEnd);
                    action.rangeStart = position[0];
                    action.rangeEnd = position[1];
                }
                if (playMove(graphics, action, action.rangeStart, action.rangeEnd, action.rangeStart, action.rangeEnd, action.duration, MainCanvas3.frameCounter) > 0) {
                    return 1;
                }
            } else if (action.type == 'c') {
                return 1;
            } else if (action.type == 's') {
                int[] position = computePosition(action.rangeStart, action.rangeEnd);
                addDamageText(action, position[0], position[1]);
                return 1;
            } else if (action.type == 'z') {
                findPersonById(action.value);
                Object unused = null;
                int separator;
                if ((separator = action.content.indexOf("\u001e")) > 0) {
                    action.content.substring(0, separator);
                    Integer.parseInt(action.content.substring(separator + 1), 16);
                }
                return 1;
            } else if (action.type == 'x') {
                actor = findPersonById(action.value);
                // Type 'x', walk to a cell. The per-frame step is fixed on the first frame by
                // integer division. For example, 50 pixels over 4 frames moves 12 per frame, and
                // the final snap covers the remaining 2.
                int[] target = computePosition(action.rangeStart, action.rangeEnd);
                SpriteAnimation anim;
                if ((anim = BattleActor.loadSprite(actor.spriteId)) != null) {
                    actor.spriteHeight = anim.maxDelay;
                } else {
                    actor.spriteWidth = 0;
                    actor.spriteHeight = 0;
                }
                target[0] = target[0] + actor.spriteWidth / 2 - 8;
                target[1] += (actor.spriteHeight + 1) / 2;
                if (action.duration == MainCanvas3.frameCounter) {
                    actor.stepX = (target[0] - actor.x) / action.count;
                    actor.stepY = (target[1] - actor.y) / action.count;
                }
                // A lowercase tag picks a pose by letter only when the sprite loads; any other tag
                // is parsed as a numeric pose.
                if (action.tag.charAt(0) >= 'a' && action.tag.charAt(0) <= 'z') {
                    if (anim != null) {
                        switch (action.tag.charAt(0)) {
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
                    actor.pose = (byte) Integer.parseInt(action.tag);
                }
                // On the last frame the pose drops back to a standing one: 6 becomes 1, 5 becomes
                // 3, and any other pose is decremented.
                if (MainCanvas3.frameCounter >= action.duration + action.count) {
                    actor.x = target[0];
                    actor.y = target[1];
                    if (actor.pose == 6) {
                        actor.pose = 1;
                    } else if (actor.pose == 5) {
                        actor.pose = 3;
                    } else {
                        actor.pose--;
                    }
                    return 1;
                }
                if (!actor.dead) {
                    actor.x += actor.stepX;
                    actor.y += actor.stepY;
                }
            } else if (action.type == 'r') {
                Vector group;
                (group = new Vector()).removeAllElements();
                // Type 'r', return home: a negative value moves every actor, otherwise only the
                // named one. Steps, the final snap and restPose follow the same timing as type
                // 'x'.
                if (action.value > -1) {
                    group.addElement(findPersonById(action.value));
                } else {
                    group = characters;
                }
                for (int i = 0; i < group.size(); i++) {
                    actor = (BattleActor) group.elementAt(i);
                    if (action.duration == MainCanvas3.frameCounter) {
                        actor.stepX = (actor.homeX - actor.x) / action.count;
                        actor.stepY = (actor.homeY - actor.y) / action.count;
                        if (BattleActor.loadSprite(actor.spriteId) != null) {
                            if (actor.side == 0) {
                                actor.pose = 1;
                            } else {
                                actor.pose = 3;
                            }
                        }
                    }
                    if (MainCanvas3.frameCounter >= action.duration + action.count) {
                        actor.x = actor.homeX;
                        actor.y = actor.homeY;
                        actor.pose = (byte) actor.restPose;
                        continue;
                    }
                    actor.x += actor.stepX;
                    actor.y += actor.stepY;
                }
                if (MainCanvas3.frameCounter >= action.duration + action.count) {
                    return 1;
                }
            } else if (action.type == 'y') {
                actor = findPersonById(action.value);
                if (action.text != null) {
                    addTopText(action, actor);
                }
                if (action.label != null) {
                    addSpeechBubble(actor, action);
                }
            } else if (action.type == 'q') {
                MainCanvas3.shakeDelay = 0;
                MainCanvas3.shakeFrames = action.rangeStart;
                return 1;
            } else if (action.type == 'e') {
                // Types 'e' and 'h' re-queue their content as "<r>emotion" and "<r>effect"
                // commands, so handleCommand parses them.
                MainCanvas3.messageQueue.addElement(new StringBuffer().append("<r>emotion ").append(action.content).toString());
                return 1;
            } else if (action.type == 'h') {
                MainCanvas3.messageQueue.addElement(new StringBuffer().append("<r>effect ").append(action.content).toString());
                return 1;
            }
        }
        return 0;
    }

    /**
     * Draws one frame of a moving effect and returns -1 before the start, 1 once finished, and 0
     * while playing. The length is 4 frames by default. If the actor's hitStart sequence exists,
     * the length becomes the longer of that sequence and the hitEnd sprite's hitStep sequence.
     */
    private static byte playMove(Graphics graphics, ScriptCommand3 action, int fromX, int fromY, int toX, int toY, int startFrame, int frame) {
        int progress;
        if ((progress = frame - startFrame) < 0) {
            return -1;
        }
        int frames = 4;
        int animLength = 0;
        int spriteLength = 0;
        BattleActor actor = null;
        SpriteAnimation anim = null;
        SpriteAnimation anim2 = null;

        if (action.hitStart != -1 && (anim = BattleActor.loadSprite((actor = findPersonById(action.value)).spriteId)) != null) {
            spriteLength = anim.sequences[action.hitStart].length;
        }
        if (action.hitEnd != -1 && (anim2 = BattleActor.loadSprite(action.hitEnd)) != null) {
            animLength = anim2.sequences[action.hitStep].length;
        }

        if (spriteLength > 0) {
            frames = spriteLength > animLength ? spriteLength : animLength;
        }

        if (progress > frames) {
            return 1;
        }

        int drawX;
        int drawY;

        if (progress != frames) {
            // Each frame covers 1/(frames - progress) of the distance from the given start. With
            // fixed endpoints 0 to 120 over 4 frames this yields 30, 40, 60, 120 and 120.
            drawX = (toX - fromX) / (frames - progress) + fromX;
            drawY = (toY - fromY) / (frames - progress) + fromY;
        } else {
            drawX = toX;
            drawY = toY;
        }

        if (anim != null && spriteLength > progress) {
            anim.draw(graphics, actor.frames, drawX, drawY, action.hitStart, progress);
            // The actor is hidden this frame because its attack sequence is drawn in its place;
            // drawCharacters runs after the actions.
            actor.visible = false;
        }

        if (anim2 != null && animLength > progress) {
            anim2.draw(graphics, null, drawX, drawY, action.hitStep, progress);
        }

        return 0;
    }

    /**
     * Adds a rising number above the actor. The text is "value|pose", or just a value with a
     * random pose 0..2. A leading '+' is dropped before parsing, so "-35|1" shows -35 in pose 1
     * and adds -35 to pendingDamage. It also sets hitTicks to 15.
     */
    private void addTopText(ScriptCommand3 action, BattleActor actor) {
        SpriteTween tween;
        (tween = new SpriteTween()).anchor = 2;
        int separator;
        if ((separator = action.text.indexOf(124)) == -1) {
            tween.text = action.text;
            tween.pose = (byte) (Math.abs(MainCanvas3.random.nextInt()) % 3);
        } else {
            tween.text = action.text.substring(0, separator);
            tween.pose = Byte.parseByte(action.text.substring(separator + 1, action.text.length()));
        }
        tween.frame = 0;
        tween.facingRight = actor.side == 0;
        tween.x = actor.x - 8;
        tween.y = actor.y - actor.spriteHeight - 8;
        tween.targetY = tween.y - 4;
        tween.targetX = tween.x;
        tween.steps = 2;
        bubbles.addElement(tween);
        action.text = null;
        actor.hitTicks = 15;
        if (tween.text.charAt(0) == '+') {
            tween.text = tween.text.substring(1);
        }
        actor.pendingDamage += Integer.parseInt(tween.text);
    }

    /**
     * Same layout as the top popup but with anchor 1 and no damage bookkeeping.
     */
    private void addSpeechBubble(BattleActor actor, ScriptCommand3 action) {
        SpriteTween tween;
        (tween = new SpriteTween()).anchor = 1;
        int separator;
        if ((separator = action.label.indexOf(124)) == -1) {
            tween.text = action.label;
            tween.pose = (byte) (Math.abs(MainCanvas3.random.nextInt()) % 3);
        } else {
            tween.text = action.label.substring(0, separator);
            tween.pose = Byte.parseByte(action.label.substring(separator + 1, action.label.length()));
        }
        tween.frame = 0;
        tween.facingRight = actor.side == 0;
        tween.x = actor.x - 8;
        tween.y = actor.y - actor.spriteHeight - 8;
        tween.targetY = tween.y - 4;
        tween.targetX = tween.x;
        tween.steps = 2;
        bubbles.addElement(tween);
        action.label = null;
    }

    /**
     * Lays out rich text with ChatMessage. It is placed at the left edge for side 0, or
     * right-aligned with a 10-pixel margin otherwise, level with the top of the sprite.
     */
    private void addSideText(BattleActor actor, ScriptCommand3 action) {
        SpriteTween tween;
        (tween = new SpriteTween()).item = new ChatMessage();
        tween.item.layout(action.content, 0, 1000, '9', '9');
        tween.getWidth();
        if (actor.side == 0) {
            tween.x = 0;
        } else {
            tween.x = MainCanvas3.screenWidth - tween.width - 10;
        }
        tween.y = actor.y - actor.spriteHeight;
        tween.frame = 4;
        bubbles.addElement(tween);
        action.content = null;
    }

    /**
     * Text slides across the middle third over 3 steps: from 80 to 160 on a 240-pixel screen for
     * side 0, and the reverse for side 1.
     */
    private void addCenterText(BattleActor actor, ScriptCommand3 action) {
        SpriteTween tween;
        (tween = new SpriteTween()).item = new ChatMessage();
        tween.item.layout(action.content, 0, 1000, '9', '9');
        tween.getWidth();
        if (actor.side == 0) {
            tween.x = screenWidth / 3;
            tween.targetX = screenWidth / 3 * 2;
        } else {
            tween.x = screenWidth / 3 * 2;
            tween.targetX = screenWidth / 3;
        }
        tween.steps = 3;
        tween.frame = 4;
        bubbles.addElement(tween);
        action.content = null;
    }

    /**
     * A stationary banner centred at a quarter of the screen height; its frame value comes from
     * action.count.
     */
    private void addCenterBanner(ScriptCommand3 action) {
        SpriteTween tween;
        (tween = new SpriteTween()).item = new ChatMessage();
        tween.item.layout(action.content, 0, 1000, '9', '9');
        tween.getWidth();
        tween.x = screenWidth / 2 - tween.width / 2;
        tween.targetX = tween.x;
        tween.y = screenHeight / 4;
        tween.targetY = tween.y;
        tween.steps = 0;
        tween.frame = action.count;
        bubbles.addElement(tween);
        action.content = null;
    }

    // Negative index: point on the actor with id row; 0..21: cell centre; 22..43: cell corner.
    private static int[] computePosition(int index, int row) {
        int[] coords = new int[2];
        // For negative index, -1 gives the middle of the sprite, -2 its base y, and any other
        // value a point half a sprite lower.
        if (index < 0) {
            BattleActor actor = findPersonById(row);
            coords[0] = actor.x;
            if (index == -1) {
                coords[1] = actor.y - actor.spriteHeight / 2;
            } else if (index == -2) {
                coords[1] = actor.y;
            } else {
                coords[1] = actor.y + actor.spriteHeight / 2;
            }
        } else {
            // On 240 x 320, cell (5,3) centres at (65,46) and corner code (27,29) gives (60,40);
            // an index of 44 or more yields (0,0).
            if (index < 22) {
                coords[0] = offsetX + cellWidth * index + (cellWidth >> 1);
                coords[1] = offsetY + cellHeight * row + (cellHeight >> 1);
            } else if (index < 44) {
                coords[0] = offsetX + cellWidth * (index - 22);
                coords[1] = offsetY + cellHeight * (row - 26);
            }
        }
        return coords;
    }

    /**
     * Centres the text horizontally on x and vertically on y by half the font height.
     */
    private void addDamageText(ScriptCommand3 action, int x, int y) {
        SpriteTween tween;
        (tween = new SpriteTween()).item = new ChatMessage();
        tween.item.layout(action.content, 0, 1000, '9', '9');
        tween.getWidth();
        tween.x = x - (tween.width >> 1);
        tween.y = y - (MainCanvas3.fontHeight >> 1);
        tween.targetX = tween.x;
        tween.targetY = tween.y;
        tween.steps = 0;
        tween.frame = 4;
        bubbles.addElement(tween);
        action.content = null;
    }

    // Returns the matching actor, or the last one when no id matches.
    private static BattleActor findPersonById(int id) {
        // With no actors it returns null.
        BattleActor actor = null;
        int size = characters.size();
        for (int i = 0; i < size; i++) {
            actor = (BattleActor) characters.elementAt(i);
            if (id == actor.actorId) {
                break;
            }
        }
        return actor;
    }

    /**
     * Leaves target mode: selectType goes to -1 and every highlight is cleared.
     */
    private void clearTargets() {
        selectType = -1;
        Object unused = null;
        int size = characters.size();
        for (int i = 0; i < size; i++) {
            BattleActor actor;
            (actor = (BattleActor) characters.elementAt(i)).targeted = false;
        }
    }

    /**
     * Repeats the static initializer's work on demand.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("lq");
        speedMode = 0;
    }

    /**
     * Resets all static state. characters becomes null, so a new BattleScene must be constructed
     * before any static helper runs again.
     */
    public static void staticSuperCleaningRoutine() {
        characters = null;
        offsetX = 0;
        offsetY = 0;
        cellWidth = 0;
        cellHeight = 0;
        speedMode = 0;
    }
}
