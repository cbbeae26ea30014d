/*
 * Runs a turn-based battle scene. The constructor clears leftover input and output state and sizes
 * a 22 by 26 placement grid. validate passes text commands from the host to dispatchCommand, which
 * adds participants, queues timed ScriptCommand actions and opens the action menu or target
 * selection. paint redraws the scene each tick: it advances each queued action through playAction
 * and playFrame, drops finished ones, then draws particles, HP/MP bars, speech bubbles, the menu
 * and the countdown. passThrough turns key codes into menu and target choices and sends the chosen
 * command through MainCanvas.sendMessage, getDefaultIds maps touches onto the same key codes, and
 * participants plus the grid metrics are static so the static helpers can share them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleScreen
    implements ListRenderer
{

    /**
     * Registers the load through MultiME.classLoaded; staticClinitSuperClone repeats the same call
     * when static state is rebuilt.
     */
    static
    {
        MultiME.classLoaded("ek");
    }

    /**
     * Starts with the menu hidden (menuCursor -1), no target mode (selectedMode -1), a countdown
     * of 25 and round 1, and resets shared MainCanvas state so nothing from the previous screen
     * carries over.
     */
    public BattleScreen()
    {
        countdown = 25;
        menuCursor = -1;
        // One row per menu slot 0 to 4; paint shows the last entry of a row while petTurnPending
        // is set and the first otherwise, so the two-entry rows 0 and 1 have a separate pet label.
        menuLabels = (new String[][] {
            new String[] {
                "\u666E\u901A\u653B\u51FB", "\u5BA0\u7269\u653B\u51FB"
            }, new String[] {
                "\u4F7F\u7528\u6280\u80FD", "\u5BA0\u7269\u6280\u80FD"
            }, new String[] {
                "\u4F7F\u7528\u7269\u54C1"
            }, new String[] {
                "\u9632\u5FA1"
            }, new String[] {
                "\u9003\u8DD1"
            }
        });
        roundNumber = 1;
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;
        sparkImage = MainCanvas.loadImage("sa");
        // The grid is centred by splitting the leftover pixels; for a 240x320 screen cellWidth is
        // 10, cellHeight is 12, gridOffsetX is (240-220)/2 = 10 and gridOffsetY is (320-312)/2 =
        // 4.
        cellWidth = screenWidth / 22;
        cellHeight = screenHeight / 26;
        gridOffsetX = (screenWidth - cellWidth * 22) / 2;
        gridOffsetY = (screenHeight - cellHeight * 26) / 2;
        // Setting both shake counters to -1 and the offsets to 0 stops any screen shake left
        // running from the previous scene.
        MainCanvas.shakeFrames = -1;
        MainCanvas.shakeDelay = -1;
        MainCanvas.shakeX = MainCanvas.shakeY = 0;
        String s;
        // Matching lines are overwritten with an empty string instead of removed, so the vector
        // keeps its size and the index loop does not skip elements.
        for(int i = 0; i < MainCanvas.outputLines.size(); i++)
            if((s = (String)MainCanvas.outputLines.elementAt(i)).startsWith("<pmg"))
                MainCanvas.outputLines.setElementAt("", i);

        participants = new Vector();
        actions = new Vector();
        effects = new Vector();
        selectedMode = -1;
        autoImage = MainCanvas.loadImage("auto");
        bloodImage = MainCanvas.loadImage("blood");
        menuImage = MainCanvas.loadImage("fmenu");
        // keep only the current input entry
        for(int j = 0; j < MainCanvas.inputScreen.entries.size(); j++)
            if(!MainCanvas.inputScreen.entries.elementAt(j).equals(MainCanvas.inputScreen.primary))
                MainCanvas.inputScreen.entries.removeElementAt(j--);

        // Turns the input screen off and unlocks input so key events reach passThrough.
        MainCanvas.inputScreen.active = false;
        MainCanvas.inputLocked = false;
    }

    /**
     * Handles one key code and always returns -1000. Digit keys are taken as i - 48; digits 1, 3,
     * 7 and 9 send messages at any time, while the other keys act only on the open menu or on
     * target selection, and only when auto mode is off.
     */
    public final int passThrough(int i)
    {
        if(i == -1000)
            return -1000;
        // Key code 42 cycles attackMode 0, 1, 2 and back to 0, since (2 + 1) % 3 = 0.
        if(i == 42)
        {
            attackMode = (byte)((attackMode + 1) % 3);
            return -1000;
        }
        // For the digit key codes 48 to 57 this yields the digit itself; code 49 gives k = 1.
        int k = i - 48;
        int j = MainCanvas.mapKeyToGameAction(i);
        // Keeps the auto-battle state as it was on entry; the menu and target branches below do
        // nothing while it is set.
        boolean flag = MainCanvas.ready;
        // Digits 1 and 3 send a "\034f" prefix followed by the digit and then return without
        // touching the menu.
        if(k == 1 || k == 3)
        {
            MainCanvas.sendMessage("\034f" + String.valueOf(k));
        } else
        {
            if(k == 7)
            {
                MainCanvas.sendMessage("\034" + String.valueOf(k));
                return -1000;
            }
            // Digit 9 flips MainCanvas.ready locally as well as sending "f9"; switching auto mode
            // off also hides the menu and the HP bars.
            if(k == 9)
            {
                MainCanvas.sendMessage("f9");
                MainCanvas.ready = !MainCanvas.ready;
                MainCanvas.inputScreen.showMessage("<msg>\u6B63\u5728" + (MainCanvas.ready ? "\u6253\u5F00" : "\u5173\u95ED") + "\u81EA\u52A8\u6218\u6597\uFF0C\u8BF7\u7B49\u5F85");
                if(!MainCanvas.ready)
                {
                    menuCursor = -1;
                    showHpBars = false;
                }
            } else
            if(menuCursor >= 0 && !flag)
            {
                // Menu navigation: a game action of 2 moves back and wraps from 0 to 4. When
                // hideText is set, stepping back from slot 2 jumps straight to 0, so slot 1 is
                // skipped.
                if(j == 2)
                {
                    if(hideText && menuCursor == 2)
                        menuCursor -= 2;
                    else
                        menuCursor--;
                    if(menuCursor < 0)
                        menuCursor = 4;
                } else
                if(j == 5)
                {
                    // A game action of 5 moves forward and wraps from 4 to 0; when hideText is
                    // set, stepping forward from slot 0 lands on 2.
                    if(hideText && menuCursor == 0)
                        menuCursor += 2;
                    else
                        menuCursor++;
                    if(menuCursor > 4)
                        menuCursor = 0;
                } else
                if(j == 8 || i == -6)
                {
                    // The player's own choice is made when the side is not user controlled and no
                    // pet turn is waiting. Slot 0 starts target mode 2 with "attack ", slots 1 and
                    // 2 show the skill or item text, and slots 4 and 3 send "escape" or
                    // "recovery". For slots 3 and 4 the next menu state is left to advanceTurn.
                    if(!userControlled && !petTurnPending)
                    {
                        if(menuCursor == 0)
                        {
                            // targetIndex is reset to 0 before the forward search, so findTarget
                            // tests index 1 upward first and reaches index 0 last.
                            selectedMode = 2;
                            showHpBars = true;
                            targetIndex = 0;
                            pendingCommand = "attack ";
                            findTarget(selectedMode, true);
                            menuCursor = -1;
                        } else
                        if(menuCursor == 2)
                        {
                            // A null itemName shows a fixed message; otherwise itemName itself is
                            // passed to showMessage with true.
                            if(itemName == null)
                                MainCanvas.inputScreen.showMessage("<pmg(g:z)>\u4F60\u67E5\u770B\u4E86\u884C\u56CA\uFF0C\u5374\u53D1\u73B0\u91CC\u9762\u6CA1\u6709\u4EC0\u4E48\u597D\u7528\u7684\u4E1C\u897F\u3002");
                            else
                                MainCanvas.inputScreen.showMessage(itemName, true);
                            menuCursor = -1;
                        } else
                        if(menuCursor == 1)
                        {
                            if(skillName == null)
                                MainCanvas.inputScreen.showMessage("<pmg(g:z)>\u4F60\u5F53\u524D\u6CA1\u6709\u53EF\u7528\u7684\u6218\u6597\u6280\u80FD\u3002");
                            else
                            if(MainCanvas.tempSettings.get(skillName, MainCanvas.tick) != null)
                                MainCanvas.inputScreen.showMessage((String)MainCanvas.tempSettings.get(skillName, MainCanvas.tick), true);
                            else
                                MainCanvas.inputScreen.showMessage(skillName, true);
                            menuCursor = -1;
                        } else
                        if(menuCursor == 4)
                        {
                            // These choices end the player's action, so advanceTurn decides
                            // whether the pet gets a menu next.
                            MainCanvas.sendMessage("escape");
                            advanceTurn();
                        } else
                        if(menuCursor == 3)
                        {
                            MainCanvas.sendMessage("recovery");
                            advanceTurn();
                        }
                    } else
                    if(ownPetIndex > 0)
                    {
                        // The pet's choice uses the same slots but sends "peta ", "pete" or "petr"
                        // instead; it is reached while userControlled or petTurnPending is set and
                        // a pet index is known.
                        if(menuCursor == 0)
                        {
                            selectedMode = 2;
                            showHpBars = true;
                            targetIndex = 0;
                            pendingCommand = "peta ";
                            findTarget(selectedMode, true);
                        } else
                        if(menuCursor == 2)
                        {
                            if(itemName == null)
                                MainCanvas.inputScreen.showMessage("<pmg(g:z)>\u4F60\u67E5\u770B\u4E86\u884C\u56CA\uFF0C\u5374\u53D1\u73B0\u91CC\u9762\u6CA1\u6709\u4EC0\u4E48\u597D\u7528\u7684\u4E1C\u897F\u3002");
                            else
                            if(MainCanvas.tempSettings.get(itemName, MainCanvas.tick) != null)
                                MainCanvas.inputScreen.showMessage((String)MainCanvas.tempSettings.get(itemName, MainCanvas.tick), true);
                            else
                                MainCanvas.inputScreen.showMessage(itemName, true);
                            menuCursor = -1;
                        } else
                        if(menuCursor == 1)
                        {
                            if(petSkillName == null)
                                MainCanvas.inputScreen.showMessage("<pmg(g:z)>\u4F60\u7684\u5BA0\u7269\u8FD8\u6CA1\u6709\u5B66\u4F1A\u4EFB\u4F55\u6280\u80FD\u3002");
                            else
                            if(MainCanvas.tempSettings.get(petSkillName, MainCanvas.tick) != null)
                                MainCanvas.inputScreen.showMessage((String)MainCanvas.tempSettings.get(petSkillName, MainCanvas.tick), true);
                            else
                                MainCanvas.inputScreen.showMessage(petSkillName, true);
                        } else
                        if(menuCursor == 4)
                        {
                            MainCanvas.sendMessage("pete");
                            advanceTurn();
                            menuCursor = -1;
                        } else
                        if(menuCursor == 3)
                        {
                            MainCanvas.sendMessage("petr");
                            advanceTurn();
                        }
                        // Any pet choice hides the menu, including slot 0, which has already
                        // opened target selection.
                        menuCursor = -1;
                    }
                    // Each confirm on the open menu pushes "<r>fmenu" with 'a', whichever branch
                    // ran.
                    MainCanvas.pushMenu("<r>fmenu", 'a');
                }
            } else
            if(selectedMode >= 0 && !flag)
                if(j == 8 || i == -6)
                {
                    // Target selection: confirm sends pendingCommand followed by the id of the
                    // participant at targetIndex, so "attack " with id 5 sends "attack 5". Game
                    // actions 1 and 6 move to the previous or next participant that matches
                    // selectedMode.
                    Actor2 actor = (Actor2)participants.elementAt(targetIndex);
                    MainCanvas.sendMessage(pendingCommand + actor.id);
                    resetSelection();
                    showHpBars = false;
                    MainCanvas.commandStack.removeAllElements();
                    // A user-controlled side skips advanceTurn here because its pet turn was
                    // already opened when the menu choice was made.
                    if(!userControlled)
                        advanceTurn();
                } else
                if(j == 1)
                    findTarget(selectedMode, false);
                else
                if(j == 6)
                    findTarget(selectedMode, true);
                else
                if(i == -7)
                {
                    // The -7 code cancels the choice: the top of commandStack goes back into
                    // outputLines and the menu reopens at slot 0.
                    showHpBars = false;
                    resetSelection();
                    MainCanvas.outputLines.addElement(MainCanvas.commandStack.peek());
                    pendingCommand = "";
                    menuCursor = 0;
                }
        }
        return -1000;
    }

    /**
     * Translates touch input into the key codes passThrough understands and always returns null. A
     * non-null point is a tap; a null point with lastPointerPos set and the menu open is checked
     * as a long press on a menu icon.
     */
    public final int[] getDefaultIds(int point[])
    {
        if(point != null)
        {
            if(MainCanvas.inLeftButton(point))
            {
                passThrough(-6);
                return null;
            }
            if(MainCanvas.inRightButton(point))
            {
                passThrough(-7);
                return null;
            }
            if(menuCursor != -1)
            {
                // Menu icons are five 34-pixel squares starting at screenWidth/2 - 83, at three
                // quarters of the height; on a 240x320 screen they start at x 37, 71, 105, 139 and
                // 173 with the top at 240.
                int left = screenWidth / 2 - 86 + 3;
                int top = MainCanvas.screenHeight * 3 / 4;
                for(int n = 0; n < 5; n++)
                    if(MainCanvas.inRect(point, left + n * 34, top, 34, 34))
                    {
                        // A first tap on an icon only moves the cursor there; a second tap on the
                        // same icon confirms it as code -6.
                        if(menuCursor != n)
                            menuCursor = (byte)n;
                        else
                            passThrough(-6);
                        return null;
                    }

            }
            if(selectedMode >= 0 && !MainCanvas.ready)
            {
                // Each participant's hit box is 40 pixels wide, centred on homeX + 8, and spans
                // the sprite height above homeY; sprite 54 is the fallback when no sprite is
                // found.
                Sprite2 sprite = null;
                for(int k = 0; k < participants.size(); k++)
                {
                    int mode = 10000;
                    Actor2 actor;
                    if((actor = (Actor2)participants.elementAt(k)).spriteId != -1)
                        sprite = Actor2.getSprite(actor.spriteId);
                    if(sprite == null)
                        sprite = Actor2.getSprite(54);
                    if(MainCanvas.inRect(point, (actor.homeX + 8) - 20, actor.homeY - sprite.height, 40, sprite.height))
                    {
                        // The tapped participant is given a mode by the first rule that fits: live
                        // side 0 is 1, live side 1 is 2, the player is 6, fainted side 0 is 7, and
                        // anything else stays 10000. Only a mode equal to selectedMode counts, and
                        // tapping the one already selected confirms it.
                        if(actor.side == 0 && !actor.fainted)
                            mode = 1;
                        else
                        if(actor.side == 1 && !actor.fainted)
                            mode = 2;
                        else
                        if(actor.id == playerId)
                            mode = 6;
                        else
                        if(actor.side == 0 && actor.fainted)
                            mode = 7;
                        if(mode == selectedMode)
                        {
                            if(targetIndex != k)
                            {
                                ((Actor2)participants.elementAt(targetIndex)).selected = false;
                                targetIndex = (byte)k;
                                actor.selected = true;
                            } else
                            {
                                passThrough(-6);
                            }
                            return null;
                        }
                    }
                }

            }
            // In auto mode a tap on the 104x13 area where paint draws autoImage acts as key 57,
            // that is digit 9, which turns auto mode off.
            if(MainCanvas.ready && MainCanvas.inRect(point, MainCanvas.screenWidth / 2 - 52, MainCanvas.fontHeight, 104, 13))
            {
                passThrough(57);
                return null;
            }
            // Any other tap is offered to the shared keypad handler.
            if(MainCanvas.handleKeypadTouch(this))
                return null;
        } else
        if(MainCanvas.lastPointerPos != null && menuCursor != -1)
        {
            // A press held on an icon for more than 7 ticks confirms it; lastPointerPos is cleared
            // so the same hold does not confirm again.
            int left = screenWidth / 2 - 86 + 3;
            int top = MainCanvas.screenHeight * 3 / 4;
            for(int n = 0; n < 5; n++)
                if(MainCanvas.inRect(MainCanvas.lastPointerPos, left + n * 34, top, 34, 34) && MainCanvas.holdTicks > 7)
                {
                    passThrough(-6);
                    MainCanvas.lastPointerPos = null;
                    return null;
                }

        }
        return null;
    }

    /**
     * Walks the vector and passes each String element to dispatchCommand; array elements count as
     * 0 and are kept. A non-zero result removes the element, except -2, and the next element then
     * slides into slot k. A negative result ends the walk and is returned; otherwise 0 is
     * returned. For ["<r>user0", "<r>fight"] the first stays, the second is removed, and the
     * result is 0.
     */
    public final byte validate(Vector vector)
    {
        int k = 0;
        do
        {
            if(k >= vector.size())
                break;
            Object obj = vector.elementAt(k);
            byte result = 0;
            if(!obj.getClass().isArray())
                result = dispatchCommand((String)obj);
            if(result != 0)
            {
                // The size check stops a removal after dispatchCommand has already emptied or
                // shortened the vector; -2 leaves the entry in place.
                if(vector.size() > k && result != -2)
                    vector.removeElementAt(k);
                if(result < 0)
                    return result;
            } else
            {
                k++;
            }
        } while(true);
        return 0;
    }

    /**
     * Draws one battle frame and advances all timed state by one tick, so it must run once per
     * tick for action timing, countdown and particles to progress.
     */
    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // shakeTimer is set to 6 at the end of a round and counts down only while auto mode is
        // off. Reaching 0 reopens the menu with a fresh countdown of 25, and -1 stops the
        // counting.
        if(shakeTimer > 0 && !MainCanvas.ready && --shakeTimer == 0)
        {
            menuCursor = 0;
            countdown = 25;
            showHpBars = true;
            shakeTimer = -1;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(background, 0, 0, 20);
        int actionCount = actions.size();
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int k;
        // Every actor is made visible again before the actions run, because playFrame hides an
        // actor only for the frame in which it draws that actor's own animation.
        for(k = 0; k < participants.size(); k++)
            ((Actor2)participants.elementAt(k)).visible = true;

        // Results are collected first and finished actions removed afterwards in reverse order, so
        // removing one does not shift the indices still to be checked; actionCount is fixed before
        // the loop.
        byte results[] = new byte[actionCount];
        for(k = 0; k < actionCount; k++)
            results[k] = playAction(g, (ScriptCommand)actions.elementAt(k));

        for(k = actionCount - 1; k >= 0; k--)
            if(results[k] != 0)
                actions.removeElementAt(k);

        drawParticipants(g, participants);
        // Particles are walked backwards so removing one whose draw reports finished does not skip
        // the next.
        for(k = effects.size(); --k >= 0;)
        {
            Particle2 particle = (Particle2)effects.elementAt(k);
            if(particle.draw(g, MainCanvas.tick))
                effects.removeElementAt(k);
        }

        for(k = 0; k < participants.size(); k++)
        {
            Actor2 actor;
            int i = (actor = (Actor2)participants.elementAt(k)).x - 8;
            int j = actor.y;
            // textTimer counts down once per frame; when it is 0 the accumulated damage from
            // addDamagePopup is cleared.
            if(actor.textTimer > 0)
                actor.textTimer--;
            else
                actor.damage = 0;
            // Each bar is bloodImage drawn as a 22x7 frame, then filled by clipping a strip (hp +
            // 4) / 5 pixels wide and drawing the image 22 pixels further left so another region of
            // it shows. hp 100 fills 20 pixels, hp 37 fills 8 and hp 0 fills none.
            if(showHpBars)
            {
                if(bloodImage == null)
                    bloodImage = MainCanvas.loadImage("blood");
                g.setClip(i - 1, j, 22, 7);
                g.drawImage(bloodImage, i - 1, j, 20);
                // With pose 1 the bar fills from the left; otherwise it fills from the right edge
                // of the 20-pixel area. The mana bar below repeats this at j + 4 using mp.
                if(actor.pose == 1)
                    g.setClip(i + 1, j + 1, (actor.hp + 4) / 5, 2);
                else
                    g.setClip(i + (20 - (actor.hp + 4) / 5), j + 1, (actor.hp + 4) / 5, 2);
                g.drawImage(bloodImage, i - 22, j, 20);
                g.setColor(255);
                if(actor.pose == 1)
                    g.setClip(i + 1, j + 4, (actor.mp + 4) / 5, 2);
                else
                    g.setClip(i + (20 - (actor.mp + 4) / 5), j + 4, (actor.mp + 4) / 5, 2);
                g.drawImage(bloodImage, i - 22, j, 20);
            }
        }

        // The menu label is drawn twice, black and then white one pixel up and left, to give it a
        // shadow.
        if(menuCursor >= 0)
        {
            int labelIndex;
            if(petTurnPending)
                labelIndex = menuLabels[menuCursor].length - 1;
            else
                labelIndex = 0;
            g.setColor(0);
            g.drawString(menuLabels[menuCursor][labelIndex], screenWidth >> 1, screenHeight / 4, 17);
            g.setColor(0xffffff);
            g.drawString(menuLabels[menuCursor][labelIndex], (screenWidth >> 1) - 1, screenHeight / 4 - 1, 17);
        }
        for(k = 0; k < participants.size(); k++)
        {
            Actor2 actor;
            int top = (actor = (Actor2)participants.elementAt(k)).y - 16;
            // Bubble width comes from the first text tile, and the bubble is centred on x + 8
            // unless an emotion command pinned overrideX and overrideY.
            if(actor.bubbleTiles != null && actor.bubbleTimer > 0)
            {
                int width = actor.bubbleTiles[0].width;
                int left = (actor.x - width / 2) + 8;
                if(actor.overrideX > -1)
                {
                    left = actor.overrideX;
                    top = actor.overrideY;
                }
                // Clamping keeps the bubble between x 5 and screenWidth - width - 9; on a
                // 240-pixel screen a 60-wide bubble for an actor at x 200 would start at 178 and
                // is pulled back to 171.
                if(left < 5)
                    left = 5;
                if(left > MainCanvas.screenWidth - width - 9)
                    left = MainCanvas.screenWidth - width - 9;
                actor.bubbleTimer--;
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // Two lines of text reserve two font heights plus padding; a single line uses the
                // height of its tile.
                int height = actor.bubbleTiles[1] != null ? (MainCanvas.fontHeight + 4) * 2 : actor.bubbleTiles[0].height;
                g.setColor(0xffffff);
                g.fillRoundRect(left - 4, top - actor.spriteHeight - 0 - height - 4, width + 8, height + 4, 8, 8);
                g.setColor(0);
                g.drawRoundRect(left - 4, top - actor.spriteHeight - 0 - height - 4, width + 8, height + 4, 8, 8);
                int offset = 0;
                // Up to two tiles are drawn stacked, each shifted down by the height of those
                // above it.
                for(int line = 0; line < 2 && actor.bubbleTiles[line] != null; line++)
                {
                    actor.bubbleTiles[line].draw(g, 0xffffff, left, top - actor.spriteHeight - 0 - height + offset, false);
                    offset += actor.bubbleTiles[line].height;
                }

                int tailX;
                // The tail image follows the speaker's x but stays at least 20 pixels inside
                // either end of the bubble.
                if((tailX = actor.x + 8) < left + 20)
                    tailX = left + 20;
                else
                if(tailX > (left + width) - 20)
                    tailX = (left + width) - 20;
                if(sparkImage == null)
                    sparkImage = MainCanvas.loadImage("sa");
                g.drawImage(sparkImage, tailX, top - actor.spriteHeight - 0, 17);
            } else
            {
                // With no active bubble the tiles are dropped, and an actor whose effectType is at
                // least 0 draws its effect above its head instead.
                actor.bubbleTiles = null;
                if(actor.effectType >= 0)
                    actor.draw(g, actor.x, top - actor.spriteHeight);
            }
        }

        // In auto mode only the auto banner is added and the method returns early, so the
        // countdown, menu, prompts and round caption are not drawn.
        if(MainCanvas.ready)
        {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if(autoImage == null)
                autoImage = MainCanvas.loadImage("auto");
            g.drawImage(autoImage, MainCanvas.screenWidth / 2 - 52, MainCanvas.fontHeight, 20);
            return;
        }
        // The countdown drops once every 10 ticks; going from 25 to -1 takes 26 drops, about 260
        // ticks, and reaching -1 cancels any target selection.
        if(countdown >= 0)
        {
            MainCanvas.instance.drawIcon(g, screenWidth / 2 - 17, screenHeight - 16, 36 + MainCanvas.tick % 4);
            MainCanvas.instance.drawNumbers(g, screenWidth / 2, screenHeight - 13, String.valueOf(countdown), 0, -1);
            if(MainCanvas.tick % 10 == 0)
                countdown--;
            if(countdown < 0)
                resetSelection();
        }
        if(menuCursor >= 0 && menuCursor <= 4)
        {
            int left = screenWidth / 2 - 80;
            int top = MainCanvas.screenHeight * 3 / 4;
            drawPortrait(g, left, top, menuCursor);
            MainCanvas.instance.drawSoftKeys(g, "\u786E\u5B9A", null, false);
            // The pet prompt is shown whenever a pet exists and the menu is taking the pet's
            // choice.
            if(ownPetIndex > 0 && (userControlled || petTurnPending))
                MainCanvas.drawTextLine(g, 0, 0, "\u9009\u62E9\u5BA0\u7269\u7684\u52A8\u4F5C", 0xffffff, 20);
        }
        if(selectedMode >= 0)
            MainCanvas.instance.drawSoftKeys(g, "\u786E\u5B9A", "\u8FD4\u56DE", false);
        // The "choose a target" prompt appears only for modes 2 and 11.
        if(selectedMode == 2 || selectedMode == 11)
            MainCanvas.drawTextLine(g, 0, 0, "\u8BF7\u9009\u62E9\u76EE\u6807", 0xffffff, 20);
        // The round caption is centred by measuring its full text with MainCanvas.font.
        MainCanvas.drawTextLine(g, (MainCanvas.screenWidth - MainCanvas.font.stringWidth("\u7B2C" + roundNumber + "\u56DE\u5408")) / 2, 0, "\u7B2C" + roundNumber + "\u56DE\u5408", 0xffffff, 20);
    }

    /**
     * Draws the menu bar at (i, j): a 160x32 background strip, then the fmenu image 40 pixels left
     * and 16 pixels up. It then redraws the image through a 40x40 clip around slot k as a
     * highlight, and through a 25x13 clip above the slot with the image shifted 25*k left, so each
     * slot shows its own 25-pixel column as the label.
     */
    private void drawPortrait(Graphics g, int i, int j, int k)
    {
        g.setClip(i, j, 160, 32);
        Image image = MainCanvas.getCachedImage("tou7");
        g.drawImage(image, i, j, 20);
        if(menuImage == null)
            menuImage = MainCanvas.loadImage("fmenu");
        g.drawImage(menuImage, i - 40, j - 16, 20);
        g.setClip(0, 0, 240, 320);
        // Slots are 32 pixels apart, so slot 2 is highlighted from i + 61 to i + 101 horizontally.
        g.setClip(i + 32 * k - 3, j - 3, 40, 40);
        g.drawImage(menuImage, i + 32 * k - 3, j - 16, 0);
        g.setClip(i + 32 * k + 4, j - 16, 25, 13);
        g.drawImage(menuImage, (i + 32 * k + 4) - 25 * k, j - 16, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Handles one host command by its prefix. It returns 1 when the command is used up, 0 when it
     * does not apply or must stay in the vector, and -2 when the scene has been replaced, which
     * makes validate stop.
     */
    private byte dispatchCommand(String s)
    {
        // An action script is parsed with the current tick into a ScriptCommand and queued for
        // playAction. The menu, the HP bars and the countdown are switched off while it plays.
        if(s.startsWith("<r>act"))
        {
            showHpBars = false;
            MainCanvas.hintTimer = -1;
            menuCursor = -1;
            countdown = -1;
            ScriptCommand cr;
            (cr = new ScriptCommand()).parse(s, MainCanvas.tick);
            actions.addElement(cr);
            if(selectedMode != -1)
                resetSelection();
            return 1;
        }
        // Starts a new choice with the countdown back at 25; the menu and HP bars open only when
        // auto mode is off.
        if(s.equals("<r>fight"))
        {
            countdown = 25;
            if(!MainCanvas.ready)
            {
                menuCursor = 0;
                showHpBars = true;
                return 1;
            } else
            {
                return 1;
            }
        }
        // Reopens the menu, except in auto mode, and clears commandStack either way.
        if(s.startsWith("<r>fmenu"))
        {
            if(!MainCanvas.ready)
            {
                menuCursor = 0;
                showHpBars = true;
            }
            MainCanvas.commandStack.removeAllElements();
            return 1;
        }
        // Unlocks input and hides the overlay.
        if(s.startsWith("<r>cnt"))
        {
            MainCanvas.inputLocked = false;
            MainCanvas.hintTimer = -1;
            MainCanvas.instance.overlay.active = false;
            return 1;
        }
        if(s.startsWith("<r>select"))
        {
            // The mode is the text from index 9 up to the first comma; "<r>select2,attack" gives
            // mode 2 and, below, pendingCommand "attack ".
            selectedMode = Byte.parseByte(s.substring(9, s.indexOf(",")));
            // Mode 8 needs no choice: the command goes at once to the participant at index 0,
            // using the text from index 11, which follows a one-digit mode and its comma.
            if(selectedMode == 8)
            {
                pendingCommand = s.substring(11) + " ";
                showHpBars = true;
                targetIndex = 0;
                Actor2 p = (Actor2)participants.elementAt(targetIndex);
                MainCanvas.sendMessage(pendingCommand + p.id);
                resetSelection();
                showHpBars = false;
                MainCanvas.commandStack.removeAllElements();
                advanceTurn();
            } else
            {
                int i;
                if((i = s.indexOf(",")) == -1)
                    pendingCommand = s.substring(11) + " ";
                else
                    pendingCommand = s.substring(i + 1) + " ";
                showHpBars = true;
                targetIndex = 0;
                // When no participant matches the mode, target mode is left with pendingCommand
                // null, the menu reopens at slot 0 and a message line is added.
                if(findTarget(selectedMode, true) == null)
                {
                    menuCursor = 0;
                    pendingCommand = null;
                    MainCanvas.outputLines.addElement("<pmg>\u6CA1\u6709\u5408\u9002\u7684\u5BF9\u8C61");
                }
            }
            return 1;
        }
        // Moves a live actor 16 pixels off its home spot: left for pose 0, right for pose 1, so
        // homeX 100 with pose 1 becomes 116.
        if(s.startsWith("<r>step"))
        {
            Actor2 actor;
            if((actor = findParticipantById(Integer.parseInt(s.substring(8)))) != null && !actor.fainted)
                actor.x = actor.homeX + 16 * (actor.pose * 2 - 1);
            return 1;
        }
        // Reads three comma-separated numbers through Util starting at index 6: participant id, hp
        // and mp.
        if(s.startsWith("<r>lm"))
        {
            Util.setSource(s, 6, ",");
            Actor2 actor = findParticipantById(Integer.parseInt(Util.nextToken()));
            if(actor != null)
            {
                actor.hp = Integer.parseInt(Util.nextToken());
                actor.mp = Integer.parseInt(Util.nextToken());
            }
            return 1;
        }
        if(s.startsWith("<r>auto"))
        {
            // The character at index 8 selects the mode; '1' turns auto mode on and clears the
            // menu and any target selection.
            if(s.charAt(8) == '1')
            {
                MainCanvas.ready = true;
                MainCanvas.inputScreen.showMessage("<msg>\u5F00\u59CB\u81EA\u52A8\u6218\u6597");
                menuCursor = -1;
                selectedMode = -1;
                resetSelection();
            } else
            {
                MainCanvas.ready = false;
                MainCanvas.inputScreen.showMessage("<msg>\u81EA\u52A8\u6218\u6597\u5DF2\u7ECF\u5173\u95ED");
            }
            return 1;
        }
        // Replaces the current screen with a new MapScene3, clears its static player and starts an
        // overlay phase from 2 to 4, since Math.abs(nextInt() % 3) is 0 to 2.
        if(s.startsWith("<r>walk") || s.startsWith("<r>follow"))
        {
            MainCanvas.currentScreen = new MapScene3();
            MapScene3.player = null;
            MainCanvas.instance.overlay.startPhaseFlagged(Math.abs(MainCanvas.random.nextInt() % 3) + 2, false);
            System.gc();
            // Returning -2 makes validate return at once and leave this command in the vector.
            return -2;
        }
        if(s.startsWith("<r>person"))
        {
            participants.addElement(parsePerson(s));
            return 1;
        }
        // The name starts at index 9; anything shorter than 10 characters clears skillName.
        if(s.startsWith("<r>skill"))
        {
            if(s.length() < 10)
                skillName = null;
            else
                skillName = s.substring(9);
            return 1;
        }
        if(s.startsWith("<r>item"))
        {
            // Same as skill, with the name from index 8.
            if(s.length() < 9)
                itemName = null;
            else
                itemName = s.substring(8);
            return 1;
        }
        if(s.startsWith("<r>ownpet"))
        {
            // The pet index is the digit at index 9; a value above 0 enables the pet's turns.
            ownPetIndex = s.charAt(9) - 48;
            return 1;
        }
        if(s.startsWith("<r>user"))
        {
            // A '0' at index 7 marks the side as user controlled. The command returns 0, so
            // validate keeps it in the vector.
            userControlled = s.charAt(7) == '0';
            return 0;
        }
        if(s.startsWith("<r>peti"))
        {
            if(s.length() >= 8)
                s.substring(7);
            return 1;
        }
        if(s.startsWith("<r>pets"))
        {
            // The pet skill name starts right after the seven-character prefix, at index 7.
            if(s.length() < 8)
                petSkillName = null;
            else
                petSkillName = s.substring(7);
            return 1;
        }
        if(s.startsWith("<r>endfight"))
        {
            // Once set, the end of a round no longer restarts shakeTimer, so the menu does not
            // reopen.
            fightEnded = true;
            return 1;
        }
        if(s.startsWith("<r>quake"))
        {
            // Sets the shake delay and then the number of shake frames from two comma-separated
            // numbers starting at index 9.
            Util.setSource(s, 9, ",");
            MainCanvas.shakeDelay = Integer.parseInt(Util.nextToken());
            MainCanvas.shakeFrames = Integer.parseInt(Util.nextToken());
            return 1;
        }
        if(s.startsWith("<r>dXYZ"))
        {
            // Places a participant's home spot on grid cell (col, row) through toScreenPosition.
            Util.setSource(s, 8, ",");
            Actor2 actor = findParticipantById(Integer.parseInt(Util.nextToken()));
            int col = Integer.parseInt(Util.nextToken());
            int row = Integer.parseInt(Util.nextToken());
            if(actor != null)
            {
                actor.homeX = toScreenPosition(col, row)[0];
                actor.homeY = toScreenPosition(col, row)[1];
            }
            // An optional fourth number sets the frame restored after a move; when it does not
            // parse, side 0 gets 6 and the other side 4.
            try
            {
                actor.restoreFrame = Integer.parseInt(Util.nextToken());
            }
            catch(NumberFormatException e)
            {
                actor.restoreFrame = actor.side != 0 ? 4 : 6;
            }
            return 1;
        }
        if(s.startsWith("<r>emotion"))
        {
            // Fields are participant id, bubble duration in frames and emotion text; an id that
            // brings back no actor leaves the command in the vector.
            Util.setSource(s, 11, ",");
            Actor2 actor;
            if((actor = findParticipantById(Integer.parseInt(Util.nextToken()))) == null)
                return 0;
            actor.bubbleTimer = Integer.parseInt(Util.nextToken());
            actor.setEmotion(Util.nextToken());
            // A fourth field "n" pins the bubble above the actor's current position, so it stays
            // there even if the actor later moves.
            if("n".equals(Util.nextToken()))
            {
                actor.overrideX = actor.x - actor.bubbleTiles[0].width / 2 + 8;
                actor.overrideY = actor.y - 16;
            }
            return 1;
        }
        if(s.startsWith("<r>effect"))
        {
            // Marks the actor with effectType 2 and the given effect value; paint then draws the
            // effect above the actor while no bubble is shown.
            Util.setSource(s, 10, ",");
            Actor2 actor;
            (actor = findParticipantById(Integer.parseInt(Util.nextToken()))).effectType = 2;
            actor.effectValue = Integer.parseInt(Util.nextToken());
            if(actor == null)
                return 0;
            return 1;
        }
        if(s.startsWith("<r>shut"))
        {
            String s2;
            // "1" after the prefix sets hideText, which makes menu navigation skip slot 1.
            if((s2 = s.substring(7)).equals("1"))
                hideText = true;
            else
                hideText = false;
            return 1;
        } else
        {
            return 0;
        }
    }

    /**
     * Decides whether a pet choice follows an action. A user-controlled side reopens the menu for
     * the pet each time. Otherwise a pending pet turn is closed, or, if none is pending and a pet
     * exists, one is opened. With ownPetIndex 1, the player's escape opens the pet menu, and the
     * pet's escape then clears petTurnPending.
     */
    private void advanceTurn()
    {
        if(userControlled)
        {
            pendingCommand = null;
            menuCursor = 0;
            petTurnPending = true;
            return;
        }
        if(petTurnPending)
        {
            petTurnPending = false;
            return;
        }
        if(ownPetIndex > 0)
        {
            pendingCommand = null;
            menuCursor = 0;
            petTurnPending = true;
        }
    }

    /**
     * Builds a participant from a "<r>person" line; the characters at index 10 and 12 give side
     * and pose, and the comma list from index 15 gives the rest.
     */
    private static Actor2 parsePerson(String s)
    {
        Actor2 actor;
        (actor = new Actor2()).visible = true;
        String fields[];
        // Fields are: name, count, count sprite arguments, id, hp, mp, fainted flag, column, row.
        // With count 2 the arguments are fields 2 and 3, id is 4, hp 5, mp 6, fainted 7, column 8
        // and row 9.
        String name = (fields = Util.split(s.substring(15), ","))[0];
        int count = Integer.parseInt(fields[1]);
        actor.spriteArgs = new int[count];
        for(int i = 0; i < count; i++)
            if(fields[i + 2] != null && fields[i + 2].length() > 0)
                actor.spriteArgs[i] = Integer.parseInt(fields[i + 2]);
        int spriteId;
        // The first sprite argument doubles as the sprite id, so count must be at least 1; ids
        // above 12 keep the id but drop the argument array.
        if((spriteId = actor.spriteArgs[0]) > 12)
            actor.spriteArgs = null;
        actor.spriteId = (short)spriteId;
        if(Actor2.getSprite(actor.spriteId) != null)
            actor.spriteHeight = Actor2.getSprite(actor.spriteId).height;
        actor.cullWidth = 32;
        actor.id = (short)Integer.parseInt(fields[2 + count]);
        actor.hp = Integer.parseInt(fields[3 + count]);
        actor.mp = Integer.parseInt(fields[4 + count]);
        actor.fainted = "1".equals(fields[5 + count]);
        String s2 = fields[6 + count];
        String s3 = fields[7 + count];
        // An empty or "0" column or row leaves that home coordinate unset; only a row decides
        // whether the actor is placed on the grid below.
        if(s2 != null && !"".equals(s2) && !"0".equals(s2))
            actor.homeX = Integer.parseInt(s2);
        boolean placed;
        if(s3 != null && !"".equals(s3) && !"0".equals(s3))
        {
            actor.homeY = Integer.parseInt(s3);
            placed = true;
        } else
        {
            placed = false;
        }
        actor.setText(name, 1000);
        // A leading colon is stripped from the first label text.
        if(actor.labelImages[0].startsWith(":"))
            actor.labelImages[0] = actor.labelImages[0].substring(1);
        // Pose is the digit at index 12; side is read only for placed actors, as 0 for '0' and 1
        // otherwise.
        actor.pose = (byte)(s.charAt(12) - 48);
        if(placed)
        {
            if(s.charAt(10) == '0')
                actor.side = 0;
            else
                actor.side = 1;
            if(actor.pose == 0)
            {
                actor.animFrame = 1;
            } else
            {
                actor.animFrame = 3;
            }
            actor.restoreFrame = actor.animFrame;
            Sprite2 sprite;
            if((sprite = Actor2.getSprite(actor.spriteId)) != null)
                actor.spriteHeight = sprite.height;
            else
                actor.spriteHeight = 40;
            // The grid cell is converted to pixels, moved right by cullWidth/2 - 8 = 8 and down by
            // half the sprite height. On a 240x320 screen, cell (5,10) has centre (65,130), so a
            // 40-pixel sprite ends at x 73, y 150, which also becomes its home.
            actor.x = (toScreenPosition(actor.homeX, actor.homeY)[0] + actor.cullWidth / 2) - 8;
            actor.y = toScreenPosition(actor.homeX, actor.homeY)[1] + (actor.spriteHeight + 1) / 2;
            actor.homeX = actor.x;
            actor.homeY = actor.y;
        }
        return actor;
    }

    /**
     * Draws every visible participant: name with shadow, sprite frame, and for the selected one an
     * arrow icon and a coloured name. Fainted actors use frame 14 when id is below 20 and 13
     * otherwise.
     */
    private static void drawParticipants(Graphics g, Vector vector)
    {
        for(int i = 0; i < vector.size(); i++)
        {
            Actor2 actor;
            int j = (actor = (Actor2)vector.elementAt(i)).x;
            int k = actor.y;
            if(!actor.visible)
            {
                continue;
            }
            // Plain names are drawn only while MainCanvas.dirty is false; actors without a sprite
            // still get their name but nothing else.
            if(!MainCanvas.dirty)
            {
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(0);
                g.drawString(actor.labelImages[0], j + 1, actor.y - actor.spriteHeight - MainCanvas.fontHeight, 17);
                g.setColor(0xffffff);
                g.drawString(actor.labelImages[0], j, (actor.y - actor.spriteHeight) - MainCanvas.fontHeight - 1, 17);
            }
            Sprite2 sprite = null;
            if(actor.spriteId != -1)
                sprite = Actor2.getSprite(actor.spriteId);
            if(sprite == null)
            {
                continue;
            }
            if(actor.fainted)
            {
                if(actor.id < 20)
                    actor.animFrame = 14;
                else
                    actor.animFrame = 13;
            }
            actor.spriteHeight = sprite.height;
            sprite.draw(g, actor.spriteArgs, j, k, actor.animFrame, MainCanvas.tick);
            // The arrow is placed 20 pixels to the right for pose 1 and to the left otherwise, at
            // half sprite height, and icon 40 or 41 is chosen from side and pose.
            if(actor.pose == 1)
                j += 20;
            else
                j -= 20;
            int l = k - actor.spriteHeight / 2;
            if(actor.selected)
            {
                l -= 2;
                if(actor.side == 0)
                {
                    if(actor.pose == 1)
                        MainCanvas.instance.drawIcon(g, j + 10, l, 40);
                    else
                        MainCanvas.instance.drawIcon(g, j + 10, l, 41);
                } else
                if(actor.pose == 0)
                    MainCanvas.instance.drawIcon(g, j, l, 41);
                else
                    MainCanvas.instance.drawIcon(g, j, l, 40);
            }
            // The selected actor's name is drawn again 10 pixels higher with a black shadow, in
            // labelColors[0].
            if(actor.selected)
            {
                int nameX = actor.x;
                int nameY = (actor.y - actor.spriteHeight - MainCanvas.fontHeight) - 10;
                MainCanvas.drawTextLine(g, nameX + 1, nameY + 10, actor.labelImages[0], 0, 17);
                MainCanvas.drawTextLine(g, nameX, nameY + 9, actor.labelImages[0], actor.labelColors[0], 17);
            }
        }

    }

    /**
     * Clears every selected flag, then searches participants in a circle from targetIndex for the
     * first one matchesTarget accepts for mode i. It marks that one selected, stores its index and
     * returns it, or returns null when none matches; mode 8 returns null straight away.
     */
    private Actor2 findTarget(int i, boolean flag)
    {
        Actor2 actor = null;
        if(i == 8)
            return null;
        int k = participants.size();
        for(int j = 0; j < k; j++)
            ((Actor2)participants.elementAt(j)).selected = false;

        if(i == 8)
        {
            participants.elementAt(targetIndex);
            int next;
            if((next = targetIndex + 1) < k)
            {
                (actor = (Actor2)participants.elementAt(next)).selected = true;
                targetIndex = (byte)next;
                return actor;
            }
            if(0 <= targetIndex)
            {
                (actor = (Actor2)participants.elementAt(0)).selected = true;
                targetIndex = 0;
                return actor;
            }
        }
        // Forward search: indices after targetIndex first, then from 0 up to targetIndex. With 5
        // participants and targetIndex 3, the order is 4, 0, 1, 2, 3.
        if(flag)
        {
            for(int n = targetIndex + 1; n < k; n++)
                if(matchesTarget(i, actor = (Actor2)participants.elementAt(n)))
                {
                    actor.selected = true;
                    targetIndex = (byte)n;
                    return actor;
                }

            for(int n = 0; n <= targetIndex; n++)
                if(matchesTarget(i, actor = (Actor2)participants.elementAt(n)))
                {
                    actor.selected = true;
                    targetIndex = (byte)n;
                    return actor;
                }

        } else
        {
            // Backward search: indices below targetIndex down to 0 first, then from the end back
            // to targetIndex.
            for(int n = targetIndex - 1; n >= 0; n--)
                if(matchesTarget(i, actor = (Actor2)participants.elementAt(n)))
                {
                    actor.selected = true;
                    targetIndex = (byte)n;
                    return actor;
                }

            for(int n = k - 1; n >= targetIndex; n--)
                if(matchesTarget(i, actor = (Actor2)participants.elementAt(n)))
                {
                    actor.selected = true;
                    targetIndex = (byte)n;
                    return actor;
                }

        }
        return null;
    }

    /**
     * Mode table: 1 and 3 accept live side 0, 2 and 4 live side 1, 0 the id playerId + 3, 5 any
     * live actor, 6 the player, 7 fainted side 0, 9 fainted side 1, 10 all of side 0, 11 all of
     * side 1, and 12 everyone. Mode 8 and unknown modes accept none.
     */
    private boolean matchesTarget(int i, Actor2 p)
    {
        boolean flag;
        switch(i)
        {
        case 1:
            flag = p.side == 0 && !p.fainted;
            break;

        case 2:
            flag = p.side == 1 && !p.fainted;
            break;

        case 4:
            flag = p.side == 1 && !p.fainted;
            break;

        case 3:
            flag = p.side == 0 && !p.fainted;
            break;

        case 0:
            flag = p.id == playerId + 3;
            break;

        case 5:
            flag = !p.fainted;
            break;

        case 6:
            flag = p.id == playerId;
            break;

        case 7:
            flag = p.side == 0 && p.fainted;
            break;

        case 9:
            flag = p.side == 1 && p.fainted;
            break;

        case 10:
            flag = p.side == 0;
            break;

        case 11:
            flag = p.side == 1;
            break;

        case 12:
            flag = true;
            break;

        case 8:
        default:
            flag = false;
            break;
        }
        return flag;
    }

    /**
     * Advances one queued command by one tick and returns 0 to keep it, 1 when it is done, or 2 at
     * round end. Nothing happens before cr.deadline, and i counts ticks since then.
     */
    private byte playAction(Graphics g, ScriptCommand cr)
    {
        if(MainCanvas.tick >= cr.deadline)
        {
            int i = MainCanvas.tick - cr.deadline;
            // Type '0' is an in-place attack. Popups, bubbles and captions are created once,
            // because each helper clears the field it reads.
            if(cr.type == '0')
            {
                Actor2 actor = findParticipantById(cr.amount);
                // For the first two ticks the actor lunges 8 pixels a tick, to the left for pose 1
                // and to the right otherwise, 16 pixels in all.
                if(i < 2)
                    if(actor.pose == 1)
                        actor.x -= 8;
                    else
                        actor.x += 8;
                if(cr.label != null)
                    addDamagePopup(actor, cr);
                if(cr.altText != null)
                    addSpeechBubble(actor, cr);
                if(cr.text != null)
                    addCaption(actor, cr);
                // From the fourth tick the actor snaps to 16 pixels off home, on the side given by
                // pose.
                if(i >= 4)
                {
                    actor.x = actor.homeX + (actor.pose * 2 - 1) * 16;
                    actor.y = actor.homeY;
                }
                // With an animation row set, playFrame decides when the action ends; without one
                // it ends at tick 2.
                if(cr.minValue != -1)
                {
                    if(playFrame(g, cr, actor.x, actor.y, actor.x, actor.y, cr.deadline, MainCanvas.tick) > 0)
                        return 1;
                } else
                {
                    if(i >= 2)
                    {
                        return 1;
                    }
                }
            } else
            if(cr.type == '1')
            {
                // Type '1' moves the actor to a target and back.
                Actor2 actor = findParticipantById(cr.amount);
                Actor2 target = findParticipantById(cr.secondary);
                // For four ticks the actor covers a quarter of the remaining distance: from x 40
                // to a target at 200 it goes 80, 110, 132, 149. It then sits 4 pixels beside the
                // target, left of it for side 0 and right of it otherwise.
                if(i < 4)
                {
                    actor.x += (target.x - actor.x) / 4;
                    actor.y += (target.y - actor.y) / 4;
                } else
                {
                    if(actor.side == 0)
                        actor.x = target.x - 4;
                    else
                        actor.x = target.x + 4;
                    actor.y = target.y;
                }
                if(cr.text != null)
                    addBanner(actor, cr);
                // After tick 4 the actor returns to 16 pixels off home, +16 for side 0 and -16 for
                // side 1, and the action ends.
                if(i > 4)
                {
                    actor.x = actor.homeX + (actor.side * -2 + 1) * 16;
                    actor.y = actor.homeY;
                    return 1;
                }
            } else
            if(cr.type == '2')
            {
                // Type '2' plays an effect on the actor in place; the damage popup is held back
                // until after tick 2.
                Actor2 actor = findParticipantById(cr.amount);
                if(cr.text != null)
                    addCaption(actor, cr);
                if(i > 2 && cr.label != null)
                    addDamagePopup(actor, cr);
                if(cr.altText != null)
                    addSpeechBubble(actor, cr);
                if(playFrame(g, cr, actor.x, actor.y, actor.x, actor.y, cr.deadline, MainCanvas.tick) > 0)
                    return 1;
            } else
            if(cr.type == '3')
            {
                // Type '3' sends an animation from the actor toward secondary.
                Actor2 actor;
                int fromX = (actor = findParticipantById(cr.amount)).x;
                int fromY = actor.y;
                int toX;
                int toY;
                // Secondary -1 aims at x 32 for side 0, or 32 pixels from the right edge
                // otherwise; 0 aims at the opposite edge. Both fly at half screen height; any
                // other value aims at that participant.
                if(cr.secondary == -1)
                {
                    if(actor.side == 0)
                        toX = 32;
                    else
                        toX = screenWidth - 32;
                    fromY = toY = screenHeight / 2;
                } else
                if(cr.secondary == 0)
                {
                    if(actor.side == 0)
                        toX = screenWidth - 32;
                    else
                        toX = 32;
                    fromY = toY = screenHeight / 2;
                } else
                {
                    Actor2 target;
                    toX = (target = findParticipantById(cr.secondary)).x;
                    toY = target.y;
                }
                if(cr.text != null)
                    addBanner(actor, cr);
                if(playFrame(g, cr, fromX, fromY, toX, toY, cr.deadline, MainCanvas.tick) > 0)
                    return 1;
            } else
            if(cr.type == '4')
            {
                (findParticipantById(cr.amount)).fainted = true;
                return 1;
            }
            // Type '4' marks the actor fainted; type '5' revives it and restores the standing
            // frame, 1 for pose 0 and 3 otherwise. Each ends at once.
            if(cr.type == '5')
            {
                Actor2 actor = findParticipantById(cr.amount);
                actor.fainted = false;
                if(actor.pose == 0)
                    actor.animFrame = 1;
                else
                    actor.animFrame = 3;
                return 1;
            }
            // Type '6' moves the actor 16 pixels off home: left for side 0 and right for side 1.
            if(cr.type == '6')
            {
                Actor2 actor = findParticipantById(cr.amount);
                if(actor != null)
                    actor.x = actor.homeX + 16 * (actor.side * 2 - 1);
                return 1;
            }
            // Types '7' and '8' show the text once, as a centre banner or an output line, and end
            // at once.
            if(cr.type == '7')
            {
                addCenterBanner(cr);
                cr.text = null;
                return 1;
            }
            if(cr.type == '8')
            {
                MainCanvas.outputLines.addElement(cr.text);
                cr.text = null;
                return 1;
            }
            // Type '9' ends the round. It increments the round, returns all actors home, arms the
            // six-frame delay before the menu reopens unless the fight has ended, and sends "eft
            // ".
            if(cr.type == '9')
            {
                roundNumber++;
                int k = participants.size();
                for(int n = 0; n < k; n++)
                {
                    Actor2 actor;
                    (actor = (Actor2)participants.elementAt(n)).x = actor.homeX;
                    actor.y = actor.homeY;
                }

                if(!fightEnded)
                {
                    shakeTimer = 6;
                    showHpBars = true;
                }
                MainCanvas.sendMessage("eft ");
                return 2;
            }
            if(cr.type == 'a')
            {
                // tile the animation over the screen in a centred grid
                int cols = MainCanvas.screenWidth / cr.extra;
                // With cr.extra 48 on a 240x320 screen there are 5 columns and 6 rows, left margin
                // 0 and top margin (320-288)/2 = 16. Each copy is anchored cr.extra below its cell
                // top, at the cell's bottom edge.
                int rows = MainCanvas.screenHeight / cr.extra;
                int left = MainCanvas.screenWidth - cols * cr.extra >> 1;
                int top = MainCanvas.screenHeight - rows * cr.extra >> 1;
                // The results of all the cells are combined with OR; they share the same timing,
                // so one cell returning 1 means all have finished.
                int result = 0;
                for(int col = 0; col < cols; col++)
                {
                    for(int row = 0; row < rows; row++)
                        result |= playFrame(g, cr, left + col * cr.extra, (top + row * cr.extra) - 0 + cr.extra, left + col * cr.extra, ((top + row * cr.extra) - 0) + cr.extra, cr.deadline, MainCanvas.tick);

                }

                if(result > 0)
                    return 1;
            } else
            if(cr.type == 'b')
            {
                // Type 'b' converts its grid origin to pixels once, on its first tick, and then
                // plays a fixed animation there.
                if(MainCanvas.tick == cr.deadline)
                {
                    int pos[];
                    cr.originX = (pos = toScreenPosition(cr.originX, cr.originY))[0];
                    cr.originY = pos[1];
                }
                if(playFrame(g, cr, cr.originX, cr.originY, cr.originX, cr.originY, cr.deadline, MainCanvas.tick) > 0)
                    return 1;
            } else
            if(cr.type == 'c')
                return 1;
            // Type 'c' ends at once; type 's' places its text centred on a grid position and ends.
            if(cr.type == 's')
            {
                int pos[] = toScreenPosition(cr.originX, cr.originY);
                addLabelAt(cr, pos[0], pos[1]);
                return 1;
            }
            if(cr.type == 'z')
            {
                findParticipantById(cr.amount);
                int sep;
                if((sep = cr.text.indexOf("\036")) > 0)
                {
                    cr.text.substring(0, sep);
                    Integer.parseInt(cr.text.substring(sep + 1), 16);
                }
                return 1;
            }
            // Type 'x' walks an actor to a grid cell over cr.duration ticks, using the same pixel
            // offsets as parsePerson. The step is computed on the first tick, so cr.duration must
            // not be 0.
            if(cr.type == 'x')
            {
                Actor2 actor = findParticipantById(cr.amount);
                int pos[] = toScreenPosition(cr.originX, cr.originY);
                Sprite2 sprite;
                if((sprite = Actor2.getSprite(actor.spriteId)) != null)
                    actor.spriteHeight = sprite.height;
                else
                {
                    actor.cullWidth = 0;
                    actor.spriteHeight = 0;
                }
                pos[0] = (pos[0] + actor.cullWidth / 2) - 8;
                pos[1] += (actor.spriteHeight + 1) / 2;
                if(cr.deadline == MainCanvas.tick)
                {
                    actor.stepX = (pos[0] - actor.x) / cr.duration;
                    actor.stepY = (pos[1] - actor.y) / cr.duration;
                }
                // A lowercase first letter picks a walking frame: 'l' gives 2; 'r', 'u' and 'd'
                // give 4; other letters keep the current frame. Anything else is parsed as the
                // frame number.
                if(cr.url.charAt(0) >= 'a' && cr.url.charAt(0) <= 'z')
                {
                    if(sprite != null)
                        switch(cr.url.charAt(0))
                        {
                        case 'l':
                            actor.animFrame = 2;
                            break;

                        case 'r':
                            actor.animFrame = 4;
                            break;

                        case 'u':
                            actor.animFrame = 4;
                            break;

                        case 'd':
                            actor.animFrame = 4;
                            break;
                        }
                } else
                {
                    actor.animFrame = (byte)Integer.parseInt(cr.url);
                }
                // On arrival the actor snaps exactly onto the cell, since integer steps may fall
                // short, and settles the frame: 6 becomes 1, 5 becomes 3, and others drop by one,
                // so 'r' ends on 3.
                if(MainCanvas.tick >= cr.deadline + cr.duration)
                {
                    actor.x = pos[0];
                    actor.y = pos[1];
                    if(actor.animFrame == 6)
                        actor.animFrame = 1;
                    else
                    if(actor.animFrame == 5)
                        actor.animFrame = 3;
                    else
                        actor.animFrame--;
                    return 1;
                }
                // A fainted actor does not step along the way but still snaps to the cell at the
                // end.
                if(!actor.fainted)
                {
                    actor.x += actor.stepX;
                    actor.y += actor.stepY;
                }
            } else
            if(cr.type == 'r')
            {
                Vector vector;
                (vector = new Vector()).removeAllElements();
                // Type 'r' returns one actor, or every participant when amount is -1 or less, to
                // home over cr.duration ticks. For example, x 100 with home 40 over 4 ticks steps
                // by -15.
                if(cr.amount > -1)
                    vector.addElement(findParticipantById(cr.amount));
                else
                    vector = participants;
                for(int n = 0; n < vector.size(); n++)
                {
                    Actor2 actor = (Actor2)vector.elementAt(n);
                    if(cr.deadline == MainCanvas.tick)
                    {
                        actor.stepX = (actor.homeX - actor.x) / cr.duration;
                        actor.stepY = (actor.homeY - actor.y) / cr.duration;
                        if(Actor2.getSprite(actor.spriteId) != null)
                            if(actor.side == 0)
                                actor.animFrame = 1;
                            else
                                actor.animFrame = 3;
                    }
                    // At the end each actor lands exactly on home and takes its restoreFrame.
                    if(MainCanvas.tick >= cr.deadline + cr.duration)
                    {
                        actor.x = actor.homeX;
                        actor.y = actor.homeY;
                        actor.animFrame = (byte)actor.restoreFrame;
                        continue;
                    }
                    actor.x += actor.stepX;
                    actor.y += actor.stepY;
                }
                if(MainCanvas.tick >= cr.deadline + cr.duration)
                    return 1;

            } else
            if(cr.type == 'y')
            {
                // Type 'y' only adds a damage popup and speech bubble for the actor; neither is
                // created twice, since the helpers clear their fields.
                Actor2 actor = findParticipantById(cr.amount);
                if(cr.label != null)
                    addDamagePopup(actor, cr);
                if(cr.altText != null)
                    addSpeechBubble(actor, cr);
            } else
            if(cr.type == 'q')
            {
                // Type 'q' starts a shake at once lasting cr.originX frames.
                MainCanvas.shakeDelay = 0;
                MainCanvas.shakeFrames = cr.originX;
                return 1;
            } else
            if(cr.type == 'e')
            {
                // Types 'e' and 'h' add an output line in the "<r>emotion" or "<r>effect" format
                // that dispatchCommand parses, carrying cr.text as its arguments.
                MainCanvas.outputLines.addElement("<r>emotion " + cr.text);
                return 1;
            }
            if(cr.type == 'h')
            {
                MainCanvas.outputLines.addElement("<r>effect " + cr.text);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Draws one frame of an animation travelling from (i, j) toward (k, l), where i1 is the start
     * tick and j1 the current tick. It returns -1 before the start, 1 once elapsed exceeds the
     * frame count, and 0 while it is still drawing.
     */
    private static byte playFrame(Graphics g, ScriptCommand cr, int i, int j, int k, int l, int i1, int j1)
    {
        Actor2 actor = null;
        Sprite2 actorSprite = null;
        Sprite2 effectSprite = null;
        int elapsed;
        if((elapsed = j1 - i1) < 0)
            return -1;
        int total = 4;
        int effectFrames = 0;
        int actorFrames = 0;
        // The actor row length comes from the actor's sprite row minValue; the effect length comes
        // from row stepValue of sprite maxValue.
        if(cr.minValue != -1)
            if((actorSprite = Actor2.getSprite((actor = findParticipantById(cr.amount)).spriteId)) != null)
                actorFrames = actorSprite.frames[cr.minValue].length;
        if(cr.maxValue != -1)
            if((effectSprite = Actor2.getSprite(cr.maxValue)) != null)
                effectFrames = effectSprite.frames[cr.stepValue].length;
        // The larger of the two counts is used only when the actor row has frames; otherwise the
        // length stays 4, whatever the effect row length.
        if(actorFrames > 0)
            total = actorFrames <= effectFrames ? effectFrames : actorFrames;
        if(elapsed > total)
            return 1;
        int drawX;
        int drawY;
        // The distance is divided by the frames left, starting from the fixed start point. From 0
        // to 100 over 4 frames this gives 25, 33, 50, 100 and then 100, so the animation reaches
        // the end one frame early.
        if(elapsed != total)
        {
            drawX = (k - i) / (total - elapsed) + i;
            drawY = (l - j) / (total - elapsed) + j;
        } else
        {
            drawX = k;
            drawY = l;
        }
        // While it draws the actor's own animation, the actor is hidden for this frame so
        // drawParticipants does not draw it a second time.
        if(actorSprite != null && actorFrames > elapsed)
        {
            actorSprite.draw(g, actor.spriteArgs, drawX, drawY, cr.minValue, elapsed);
            actor.visible = false;
        }
        if(effectSprite != null && effectFrames > elapsed)
            effectSprite.draw(g, null, drawX, drawY, cr.stepValue, elapsed);
        return 0;
    }

    /**
     * Adds a floating number above the actor and adds its value to actor.damage, which paint
     * clears after textTimer's 15 frames. The label is "text" with a random motion from 0 to 2, or
     * "text|motion"; "-35|1" shows -35 with motion 1.
     */
    private void addDamagePopup(Actor2 actor, ScriptCommand cr1)
    {
        Particle2 p;
        (p = new Particle2()).textAlign = 2;
        int sep;
        if((sep = cr1.label.indexOf('|')) == -1)
        {
            p.text = cr1.label;
            p.motionIndex = (byte)(Math.abs(MainCanvas.random.nextInt()) % 3);
        } else
        {
            p.text = cr1.label.substring(0, sep);
            p.motionIndex = Byte.parseByte(cr1.label.substring(sep + 1, cr1.label.length()));
        }
        p.frame = 0;
        p.reverse = actor.side == 0;
        p.x = actor.x - 8;
        p.y = actor.y - actor.spriteHeight - 8;
        p.targetY = p.y - 4;
        p.targetX = p.x;
        p.homing = 2;
        effects.addElement(p);
        cr1.label = null;
        actor.textTimer = 15;
        // A leading '+' is removed so the value parses; the label must be an integer, or parseInt
        // throws.
        if(p.text.charAt(0) == '+')
            p.text = p.text.substring(1);
        actor.damage += Integer.parseInt(p.text);
    }

    /**
     * Same placement and motion rules as addDamagePopup, but for altText and without touching the
     * damage total.
     */
    private void addSpeechBubble(Actor2 actor, ScriptCommand cr1)
    {
        Particle2 p;
        (p = new Particle2()).textAlign = 1;
        int sep;
        if((sep = cr1.altText.indexOf('|')) == -1)
        {
            p.text = cr1.altText;
            p.motionIndex = (byte)(Math.abs(MainCanvas.random.nextInt()) % 3);
        } else
        {
            p.text = cr1.altText.substring(0, sep);
            p.motionIndex = Byte.parseByte(cr1.altText.substring(sep + 1, cr1.altText.length()));
        }
        p.frame = 0;
        p.reverse = actor.side == 0;
        p.x = actor.x - 8;
        p.y = actor.y - actor.spriteHeight - 8;
        p.targetY = p.y - 4;
        p.targetX = p.x;
        p.homing = 2;
        effects.addElement(p);
        cr1.altText = null;
    }

    /**
     * Shows cr.text as a caption level with the actor's head, at the left edge for side 0 and 10
     * pixels from the right edge otherwise.
     */
    private void addCaption(Actor2 actor, ScriptCommand cr1)
    {
        Particle2 p;
        (p = new Particle2()).sprite = new MenuItem();
        p.sprite.init(cr1.text, 0, 1000, '9', '9');
        p.getWidth();
        if(actor.side == 0)
            p.x = 0;
        else
            p.x = (MainCanvas.screenWidth - p.width) - 10;
        p.y = actor.y - actor.spriteHeight;
        p.frame = 4;
        effects.addElement(p);
        cr1.text = null;
    }

    /**
     * Slides cr.text across the middle third of the screen: from one third to two thirds for side
     * 0, the other way otherwise.
     */
    private void addBanner(Actor2 actor, ScriptCommand cr1)
    {
        Particle2 p;
        (p = new Particle2()).sprite = new MenuItem();
        p.sprite.init(cr1.text, 0, 1000, '9', '9');
        p.getWidth();
        if(actor.side == 0)
        {
            p.x = screenWidth / 3;
            p.targetX = screenWidth / 3 * 2;
        } else
        {
            p.x = screenWidth / 3 * 2;
            p.targetX = screenWidth / 3;
        }
        p.homing = 3;
        p.frame = 4;
        effects.addElement(p);
        cr1.text = null;
    }

    /**
     * Centres cr.text at a quarter of the screen height and keeps it for cr.duration frames.
     */
    private void addCenterBanner(ScriptCommand cr1)
    {
        Particle2 p;
        (p = new Particle2()).sprite = new MenuItem();
        p.sprite.init(cr1.text, 0, 1000, '9', '9');
        p.getWidth();
        p.x = (screenWidth / 2 - p.width / 2) + 0;
        p.y = p.targetY = (screenHeight / 4 - 0) + 0;
        p.targetX = p.x;
        p.homing = 0;
        p.frame = cr1.duration;
        effects.addElement(p);
        cr1.text = null;
    }

    /**
     * Converts a position to pixels. A negative i means relative to participant j: -1 is
     * mid-sprite, -2 the feet, and lower values half a sprite below. Columns 0 to 21 give a cell
     * centre; 22 to 43 give a cell's top-left, with j reduced by 26. Anything else gives (0, 0).
     */
    private static int[] toScreenPosition(int i, int j)
    {
        int pos[] = new int[2];
        if(i < 0)
        {
            // negative column: position relative to the participant with id j
            Actor2 actor = findParticipantById(j);
            pos[0] = actor.x;
            if(i == -1)
                pos[1] = actor.y - actor.spriteHeight / 2;
            else
            if(i == -2)
                pos[1] = actor.y;
            else
                pos[1] = actor.y + actor.spriteHeight / 2;
        } else
        if(i < 22)
        {
            // On a 240x320 screen, cell (5,10) gives (10 + 50 + 5, 4 + 120 + 6) = (65, 130).
            pos[0] = (gridOffsetX + cellWidth * i) + (cellWidth >> 1);
            pos[1] = (gridOffsetY + cellHeight * j) + (cellHeight >> 1);
        } else
        if(i < 44)
        {
            // Here (27, 36) gives the top-left of cell (5, 10), which is (60, 124).
            pos[0] = gridOffsetX + cellWidth * (i - 22);
            pos[1] = gridOffsetY + cellHeight * (j - 26);
        }
        return pos;
    }

    /**
     * Centres cr.text horizontally on i and vertically on j, using half the font height.
     */
    private void addLabelAt(ScriptCommand cr1, int i, int j)
    {
        Particle2 p;
        (p = new Particle2()).sprite = new MenuItem();
        p.sprite.init(cr1.text, 0, 1000, '9', '9');
        p.getWidth();
        p.x = i - (p.width >> 1);
        p.y = p.targetY = (j - 0) - (MainCanvas.fontHeight >> 1);
        p.targetX = p.x;
        p.homing = 0;
        p.frame = 4;
        effects.addElement(p);
        cr1.text = null;
    }

    /**
     * Linear search by id. When no id matches, the last participant scanned is returned, so null
     * comes back only for an empty list.
     */
    private static Actor2 findParticipantById(int k)
    {
        Actor2 actor = null;
        int j = participants.size();
        for(int i = 0; i < j; i++)
        {
            actor = (Actor2)participants.elementAt(i);
            if(k == actor.id)
                break;
        }

        return actor;
    }

    /**
     * Leaves targetIndex as it is, so the next findTarget search starts from the last target.
     */
    private void resetSelection()
    {
        selectedMode = -1;
        int j = participants.size();
        for(int i = 0; i < j; i++)
            ((Actor2)participants.elementAt(i)).selected = false;

    }

    /**
     * Rebuilds static state: repeats the load registration and resets attackMode.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ek");
        attackMode = 0;
    }

    /**
     * Clears the static battle state; participants stays null until the constructor builds a new
     * vector, so the static helpers need a new BattleScreen first.
     */
    public static void staticSuperCleaningRoutine()
    {
        participants = null;
        gridOffsetX = 0;
        gridOffsetY = 0;
        cellWidth = 0;
        cellHeight = 0;
        attackMode = 0;
    }

    /**
     * Drawn first each frame at the top-left and not assigned in this class.
     */
    public Image background;
    /**
     * Static so the static helpers, such as findParticipantById and toScreenPosition, can reach
     * it; the entries are Actor2.
     */
    public static Vector participants;
    /**
     * Queued ScriptCommand entries, advanced by paint and removed when playAction reports them
     * done.
     */
    public Vector actions;
    /**
     * Particle2 objects drawn each frame until their draw call reports them finished.
     */
    public Vector effects;
    /**
     * -1 when no target is being chosen; otherwise a matchesTarget mode.
     */
    public byte selectedMode;
    /**
     * Index into participants of the current target; findTarget starts its searches here.
     */
    public byte targetIndex;
    /**
     * Frames left, shown at the bottom; -1 stops the display.
     */
    public int countdown;
    /**
     * -1 hides the menu; 0 to 4 is the highlighted slot.
     */
    public byte menuCursor;
    public boolean showHpBars;
    /**
     * Frames left before the menu reopens after a round; -1 when idle.
     */
    public byte shakeTimer;
    public boolean fightEnded;
    public Image autoImage;
    public Image menuImage;
    public Image bloodImage;
    public String menuLabels[][];
    public byte roundNumber;
    public int playerId;
    public String petSkillName;
    public String skillName;
    public String itemName;
    /**
     * Command prefix with a trailing space; the target id is appended when it is sent.
     */
    public String pendingCommand;
    /**
     * Above 0 when a pet exists, which enables its turns.
     */
    public int ownPetIndex;
    public boolean userControlled;
    /**
     * Set while the menu is taking the pet's choice; advanceTurn clears it.
     */
    public boolean petTurnPending;
    /**
     * When set, menu navigation skips slot 1.
     */
    public boolean hideText;
    /**
     * Grid origin and cell size used by toScreenPosition, set once by the constructor.
     */
    public static int gridOffsetX;
    public static int gridOffsetY;
    public static int cellWidth;
    public static int cellHeight;
    public int screenWidth;
    public int screenHeight;
    public Image sparkImage;
    /**
     * Cycled 0 to 2 by key code 42 in passThrough.
     */
    public static byte attackMode = 0;
}
