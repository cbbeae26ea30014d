/*
 * Runs a turn-based battle view driven by server lines that begin with "<r>": pack passes each
 * queued line to handleMessage, which builds the shared static unit roster, queues Packet scripts
 * into actions and opens or closes the action menu. draw runs once per frame; it advances every
 * queued script through runAction, which uses runFrame to move and draw animations, drops finished
 * scripts, then paints units, floating texts, HP/MP bars, speech bubbles and the menu. Key input
 * enters through lookup, and touches enter through remap, which turns hits into lookup codes.
 * Together they walk the player from a five-slot menu to a target pick and send the chosen command
 * with GameCanvas2.sendCommand. The grid geometry and units are static and are read by the static
 * helpers positionOf and findUnit, so the constructor must set them before any script coordinate
 * is converted.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Turn-based battle screen. Receives the unit roster and action scripts
 * through {@code <r>} commands, plays the scripts out as animations and
 * lets the local player pick actions during their turn.
 *
 * <p>Positions in the scripts refer to a grid of {@code 22 x 26} cells
 * centred on the screen.
 */
public final class BattleScreen2 implements ItemRenderer {

    /**
     * Sets up the grid, resets the screen shake and loads the battle images.
     */
    public BattleScreen2() {
        // Snapshot screen size
        width = GameCanvas2.screenWidth;
        height = GameCanvas2.screenHeight;
        sideImage = GameCanvas2.loadImage("sa");
        // Compute the cell size and the offset that centres the grid.
        cellWidth = width / 22;
        cellHeight = height / 26;
        // Shift binds more loosely than subtraction, so this is (width - 22 * cellWidth) / 2, the
        // leftover margin split evenly. For a 240 x 320 screen, cellWidth is 10 and gridX is 10,
        // while cellHeight is 12 and gridY is (320 - 312) / 2 = 4.
        gridX = width - cellWidth * 22 >> 1;
        gridY = height - cellHeight * 26 >> 1;
        // Reset the screen-shake state so a leftover quake from a previous
        // battle doesn't carry over.
        GameCanvas2.shakeFrames = -1;
        GameCanvas2.pauseFrames = -1;
        GameCanvas2.shakeX = 0;
        GameCanvas2.shakeY = 0;
        // Blank out any leftover <pmg> messages so they don't reappear.
        for (int idx = 0; idx < GameCanvas2.messages.size(); idx++) {
            String msg;
            if ((msg = (String) GameCanvas2.messages.elementAt(idx)).startsWith("<pmg")) {
                GameCanvas2.messages.setElementAt("", idx);
            }
        }
        // units is static, so this replaces any roster from an earlier battle. findUnit and
        // positionOf read this roster.
        units = new Vector<Character>();
        actions = new Vector<Packet>();
        popups = new Vector<FloatingText>();
        // -1 means no target pick is in progress. lookup, remap and draw each act on a pick only
        // while this is 0 or more.
        actionType = -1;
        autoImage = GameCanvas2.loadImage("auto");
        bloodImage = GameCanvas2.loadImage("blood");
        menuImage = GameCanvas2.loadImage("fmenu");
        // Drop pending entries other than the selected channel.
        for (int idx = 0; idx < GameCanvas2.touchController.menuStack.size(); idx++) {
            if (!GameCanvas2.touchController.menuStack.elementAt(idx).equals(GameCanvas2.touchController.focus)) {
                // The post-decrement offsets the shift that follows a removal, so the element that
                // moves into idx is still checked.
                GameCanvas2.touchController.menuStack.removeElementAt(idx--);
            }
        }
        // Reset auto-flags so the player can pick an action.
        GameCanvas2.touchController.waiting = false;
        GameCanvas2.inputLocked = false;
    }

    /**
     * Handles one key code and returns -1000 on every path. Digits 1, 3, 7 and 9 send commands
     * straight away, and 9 also toggles auto-fight. Otherwise, when the menu is open, action codes
     * 2 and 5 move between slots and 8 or -6 confirms the slot. During a target pick, 1 and 6
     * cycle targets, -7 cancels, and 8 or -6 sends actionPrefix plus the target id. remap feeds
     * -6, -7 and 57 in here to reuse the same logic for touches.
     */
    public final int lookup(int keyCode) {
        if (keyCode == -1000) {
            return -1000;
        }
        if (keyCode == 42) {
            // The '*' key cycles the mode through 0, 1 and 2.
            mode = (byte) ((mode + 1) % 3);
            return -1000;
        }
        // The offset from '0' (48), so only keys '0' to '9' give values 0 to 9. Any other key
        // falls through to the navigation branches.
        int digit = keyCode - 48;
        int action = GameCanvas2.mapKeyCode(keyCode);
        // bootDone serves as the auto-fight flag. While it is set, the menu and target branches
        // below ignore every key.
        boolean autoFight = GameCanvas2.bootDone;
        if (digit == 1 || digit == 3) {
            GameCanvas2.sendCommand("\u001cf" + String.valueOf(digit));
        } else if (digit == 7) {
            GameCanvas2.sendCommand("\u001c" + String.valueOf(digit));
        } else if (digit == 9) {
            GameCanvas2.sendCommand("f9");
            // The flag flips locally at once and a status line is shown. A later <r>auto line sets
            // it again from the value the server sends.
            GameCanvas2.bootDone = !GameCanvas2.bootDone;
            GameCanvas2.touchController.loadChannels("<msg>正在" + (GameCanvas2.bootDone ? "打开" : "关闭") + "自动战斗，请等待");
            // Switching auto-fight off also closes the menu and hides the bars until a fight or
            // fmenu line reopens them.
            if (!GameCanvas2.bootDone) {
                menuIndex = -1;
                panelShown = false;
            }
        } else if (menuIndex >= 0 && !autoFight) {
            if (action == 2) {
                // NAVIGATE_LEFT
                if (silenced && menuIndex == 2) {
                    --menuIndex;
                }
                --menuIndex;
                // Wraps around, so moving left from slot 0 goes to slot 4 (escape).
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
            } else if (action == 5) {
                // NAVIGATE_RIGHT
                if (silenced && menuIndex == 0) {
                    ++menuIndex;
                }
                ++menuIndex;
                // Wraps from slot 4 back to slot 0.
                if (menuIndex > 4) {
                    menuIndex = 0;
                }
            } else if (action == 8 || keyCode == -6) {
                // In pet mode the same five slots issue pet commands. Nothing happens unless
                // ownPetSlot is positive.
                if (manualControl || petMenuActive) {
                    if (ownPetSlot > 0) {
                        if (menuIndex == 0) {
                            actionType = 2;
                            panelShown = true;
                            targetIndex = 0;
                            actionPrefix = "peta ";
                            // Starts a pick over living side-1 units (type 2 in matchesTarget).
                            // With targetIndex 0, the forward search tries index 1 first and index
                            // 0 last.
                            findTarget(actionType, true);
                        } else if (menuIndex == 2) {
                            if (itemName == null) {
                                GameCanvas2.touchController.loadChannels("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                            } else if (GameCanvas2.sessionSettings.get(itemName, GameCanvas2.tick) != null) {
                                GameCanvas2.touchController.addText((String) GameCanvas2.sessionSettings.get(itemName, GameCanvas2.tick), true);
                            } else {
                                GameCanvas2.touchController.addText(itemName, true);
                            }
                            menuIndex = -1;
                        } else if (menuIndex == 1) {
                            if (petSkillName == null) {
                                GameCanvas2.touchController.loadChannels("<pmg(g:z)>你的宠物还没有学会任何技能。");
                            } else if (GameCanvas2.sessionSettings.get(petSkillName, GameCanvas2.tick) != null) {
                                GameCanvas2.touchController.addText((String) GameCanvas2.sessionSettings.get(petSkillName, GameCanvas2.tick), true);
                            } else {
                                GameCanvas2.touchController.addText(petSkillName, true);
                            }
                        } else if (menuIndex == 4) {
                            // resetMenu runs before the menu is closed, so any petMenuActive
                            // change it makes still takes effect for the next reopening.
                            GameCanvas2.sendCommand("pete");
                            resetMenu();
                            menuIndex = -1;
                        } else if (menuIndex == 3) {
                            GameCanvas2.sendCommand("petr");
                            resetMenu();
                        }
                        // Every pet branch ends with the menu closed, even when resetMenu had just
                        // set menuIndex back to 0.
                        menuIndex = -1;
                    }
                } else if (menuIndex == 0) {
                    actionType = 2;
                    panelShown = true;
                    targetIndex = 0;
                    actionPrefix = "attack ";
                    findTarget(actionType, true);
                    menuIndex = -1;
                } else if (menuIndex == 2) {
                    if (itemName == null) {
                        GameCanvas2.touchController.loadChannels("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                    } else {
                        GameCanvas2.touchController.addText(itemName, true);
                    }
                    menuIndex = -1;
                } else if (menuIndex == 1) {
                    if (skillName == null) {
                        GameCanvas2.touchController.loadChannels("<pmg(g:z)>你当前没有可用的战斗技能。");
                    } else if (GameCanvas2.sessionSettings.get(skillName, GameCanvas2.tick) != null) {
                        GameCanvas2.touchController.addText((String) GameCanvas2.sessionSettings.get(skillName, GameCanvas2.tick), true);
                    } else {
                        GameCanvas2.touchController.addText(skillName, true);
                    }
                    menuIndex = -1;
                } else if (menuIndex == 4) {
                    // Escape and recovery need no target, so the command goes out at once.
                    // resetMenu may then reopen the menu in pet mode for the same turn.
                    GameCanvas2.sendCommand("escape");
                    resetMenu();
                } else if (menuIndex == 3) {
                    GameCanvas2.sendCommand("recovery");
                    resetMenu();
                }
                // Runs after every player-mode confirm. The cancel branch below re-queues
                // screenStack.peek() into messages to restore the menu.
                GameCanvas2.pushScreenState("<r>fmenu", 'a');
            }
        } else if (actionType >= 0 && !autoFight) {
            // Any key other than confirm is treated as navigation or cancel within the current
            // pick.
            if (action != 8 && keyCode != -6) {
                if (action == 1) {
                    // NAVIGATE_UP
                    findTarget(actionType, false);
                } else if (action == 6) {
                    // NAVIGATE_DOWN
                    findTarget(actionType, true);
                } else if (keyCode == -7) {
                    panelShown = false;
                    clearSelection();
                    // The top of screenStack goes back into the message queue, so the next pack
                    // pass handles it again. menuIndex is then set to 0 so the slots show at once.
                    GameCanvas2.messages.addElement(GameCanvas2.screenStack.peek());
                    actionPrefix = "";
                    menuIndex = 0;
                }
            } else {
                // targetIndex is the unit that findTarget or a tap last selected. Its id follows
                // the prefix, so prefix "attack " and id 12 send "attack 12".
                Character target = (Character) units.elementAt(targetIndex);
                GameCanvas2.sendCommand(actionPrefix + target.id);
                clearSelection();
                panelShown = false;
                // Now that the command has gone out, the saved menu state is dropped, so a later
                // cancel has nothing to restore.
                GameCanvas2.screenStack.removeAllElements();
                // Under manual control the menu stays as it is. Otherwise resetMenu may open the
                // pet menu so the pet can act in the same turn.
                if (!manualControl) {
                    resetMenu();
                }
            }
        }

        return -1000;
    }

    /**
     * Turns touch input into lookup calls and returns null on every path. points is the current
     * touch. When points is null, only a long press on a menu slot, read from lastPointer, is
     * acted on.
     */
    public final int[] remap(int[] points) {
        if (points != null) {
            if (GameCanvas2.hitLeftButton(points)) {
                lookup(-6);
                return null;
            }

            if (GameCanvas2.hitRightButton(points)) {
                lookup(-7);
                return null;
            }

            // Tapping one of the five menu slots selects it; tapping the
            // selected slot again confirms it.
            if (menuIndex != -1) {
                // Five 34 px slots start 83 px left of centre, three quarters of the way down. For
                // width 240 and height 320, slot 0 spans x 37 to 70, slot 4 spans x 173 to 206,
                // and the row starts at y 240.
                int left = width / 2 - 86 + 3;
                int top = GameCanvas2.screenHeight * 3 / 4;

                for (int slot = 0; slot < 5; ++slot) {
                    if (GameCanvas2.hitRect(points, left + slot * 34, top, 34, 34)) {
                        // The first tap only moves the highlight. A second tap on the highlighted
                        // slot confirms it, just as the left soft key does.
                        if (menuIndex != slot) {
                            menuIndex = (byte) slot;
                        } else {
                            lookup(-6);
                        }

                        return null;
                    }
                }
            }

            // Tapping a unit during a pick selects it when its type matches actionType. Taps are
            // ignored in auto-fight.
            if (actionType >= 0 && !GameCanvas2.bootDone) {
                FrameSet2 frames = null;

                for (int idx = 0; idx < units.size(); ++idx) {
                    // 10000 equals no actionType, so a unit that fits none of the cases below can
                    // never be chosen by tapping.
                    int targetType = 10000;
                    Character unit = (Character) units.elementAt(idx);
                    // When spriteId is -1, frames keeps the set from the previous unit in the
                    // loop. Set 54 is used only when frames is still null.
                    if (unit.spriteId != -1) {
                        frames = Character.frameSet(unit.spriteId);
                    }

                    if (frames == null) {
                        frames = Character.frameSet(54);
                    }

                    // The hit box is 40 px wide, spanning homeX - 12 to homeX + 28. It is as tall
                    // as the frame set's maxDuration and stands on homeY.
                    int hitX = unit.homeX + 8 - 20;
                    int hitY = unit.homeY - frames.maxDuration;
                    if (GameCanvas2.hitRect(points, hitX, hitY, 40, frames.maxDuration)) {
                        // The checks run in order. A living unit maps to type 1 or 2 by side, and
                        // the ownId check only applies to units that neither of those cases
                        // covers.
                        if (unit.side == 0 && !unit.downed) {
                            targetType = 1;
                        } else if (unit.side == 1 && !unit.downed) {
                            targetType = 2;
                        } else if (unit.id == ownId) {
                            targetType = 6;
                        } else if (unit.side == 0 && unit.downed) {
                            targetType = 7;
                        }

                        if (targetType == actionType) {
                            // Moves the selection mark from the old target to the tapped unit.
                            // Tapping the already selected unit confirms it.
                            if (targetIndex != idx) {
                                ((Character) units.elementAt(targetIndex)).selected = false;
                                targetIndex = (byte) idx;
                                unit.selected = true;
                            } else {
                                lookup(-6);
                            }

                            return null;
                        }
                    }
                }
            }

            // This is the same rectangle where draw paints the auto-fight banner. Tapping it sends
            // key 57 ('9'), which toggles auto-fight.
            if (GameCanvas2.bootDone && GameCanvas2.hitRect(points, GameCanvas2.screenWidth / 2 - 52, GameCanvas2.fontHeight, 104, 13)) {
                lookup(57);
                return null;
            }

            // Touches not handled above go to the shared on-screen keypad handler.
            if (GameCanvas2.handleKeypad(this)) {
                return null;
            }
        } else if (GameCanvas2.lastPointer != null && menuIndex != -1) {
            int left = width / 2 - 86 + 3;
            int top = GameCanvas2.screenHeight * 3 / 4;

            for (int slot = 0; slot < 5; ++slot) {
                if (GameCanvas2.hitRect(GameCanvas2.lastPointer, left + slot * 34, top, 34, 34) && GameCanvas2.holdTicks > 7) {
                    lookup(-6);
                    GameCanvas2.lastPointer = null;
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Run each queued message through {@link #handleMessage}. Handled
     * messages are removed from the list, except when the result is -2.
     *
     * @param messages the queued messages
     * @return the first negative result, otherwise 0
     */
    public final byte pack(Vector messages) {
        int idx = 0;

        while (idx < messages.size()) {
            byte result = 0;
            Object entry = messages.elementAt(idx);
            // Array entries are not messages for this screen. They are skipped and left in place.
            if (!entry.getClass().isArray()) {
                result = this.handleMessage((String) entry);
            }

            if (result != 0) {
                // -2 means handleMessage has switched to the map screen. That line stays in the
                // queue.
                if (messages.size() > idx && result != -2) {
                    messages.removeElementAt(idx);
                }

                // A negative result ends the pass at once, leaving later messages queued for the
                // next call.
                if (result < 0) {
                    return result;
                }
                // idx is not advanced after a removal, because the next message has already moved
                // into this slot.
                continue;
            }
            idx++;
        }

        return 0;
    }

    /**
     * Per-frame render. Layers (in order): board background → script
     * animations → units and names → floating texts → HP/MP bars → menu
     * label → speech bubbles → auto-fight, timer and menu panel.
     *
     * @param g the game graphics context
     */
    public final void draw(Graphics g) {
        // Clear screen
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        // Run the inter-round delay timer if active. When it expires, show
        // the action panel.
        if (delayTimer > 0 && !GameCanvas2.bootDone) {
            --delayTimer;
            if (delayTimer == 0) {
                menuIndex = 0;
                turnTimer = 25;
                panelShown = true;
                delayTimer = -1;
            }
        }
        // Draw the board background
        g.setClip(0, 0, width, height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The same anchor is used for other top-left
        // image draws in this class.
        g.drawImage(background, 0, 0, 20);
        int actionCount = actions.size();
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        int idx;
        Character unit;
        // Every unit is marked visible again each frame. runFrame clears the flag while it draws
        // the unit inside an animation, so drawNames doesn't draw the sprite a second time.
        for (idx = 0; idx < units.size(); ++idx) {
            unit = (Character) units.elementAt(idx);
            unit.visible = true;
        }

        // Process each queued action. Actions return 0 when still
        // animating, 1 when finished, or 2 if they signal the round has
        // ended; finished ones are removed from the queue.
        byte[] results = new byte[actionCount];

        for (idx = 0; idx < actionCount; ++idx) {
            results[idx] = runAction(g, (Packet) actions.elementAt(idx));
        }

        // Results are collected first and removed afterwards, in reverse order, so each removal
        // leaves the indices still to be checked unchanged.
        for (idx = actionCount - 1; idx >= 0; --idx) {
            if (results[idx] != 0) {
                actions.removeElementAt(idx);
            }
        }

        // Draw each unit with its name.
        drawNames(g, units);
        int popupCount = popups.size();

        // Reverse order keeps the indices valid when a finished popup is removed mid-loop.
        for (idx = popupCount - 1; idx >= 0; --idx) {
            FloatingText popup = (FloatingText) popups.elementAt(idx);
            if (popup.animate(g, GameCanvas2.tick)) {
                popups.removeElementAt(idx);
            }
        }

        int barY;
        for (idx = 0; idx < units.size(); ++idx) {
            unit = (Character) units.elementAt(idx);
            int barX = unit.x - 8;
            barY = unit.y;
            // addSpeech sets hitFlash to 15. hpDelta is kept while the flash counts down and
            // cleared once it reaches 0.
            if (unit.hitFlash > 0) {
                --unit.hitFlash;
            } else {
                unit.hpDelta = 0;
            }

            if (panelShown) {
                if (bloodImage == null) {
                    bloodImage = GameCanvas2.loadImage("blood");
                }

                // The first draw paints the 22 x 7 bar frame from the image's left part. Each fill
                // then draws the image 22 px further left, so its right part shows through a clip
                // sized to the value.
                g.setClip(barX - 1, barY, 22, 7);
                g.drawImage(bloodImage, barX - 1, barY, 20);
                if (unit.facing == 1) {
                    // Fill width is the value divided by 5, rounded up. With hp 100 the fill is 20
                    // px, the full bar; hp 50 gives 10 px and hp 1 gives 1 px. Units facing 1 fill
                    // from the left, and the others fill right-aligned from barX + 20 - width.
                    g.setClip(barX + 1, barY + 1, (unit.hp + 4) / 5, 2);
                } else {
                    g.setClip(barX + (20 - (unit.hp + 4) / 5), barY + 1, (unit.hp + 4) / 5, 2);
                }

                g.drawImage(bloodImage, barX - 22, barY, 20);
                g.setColor(255);
                if (unit.facing == 1) {
                    // The MP fill uses the same rounding as HP, on the row 3 px lower.
                    g.setClip(barX + 1, barY + 4, (unit.mp + 4) / 5, 2);
                } else {
                    g.setClip(barX + (20 - (unit.mp + 4) / 5), barY + 4, (unit.mp + 4) / 5, 2);
                }

                g.drawImage(bloodImage, barX - 22, barY, 20);
            }
        }

        if (menuIndex >= 0) {
            // In pet mode the last label of the slot's row is shown. Slots 2 to 4 have only one
            // label, so pet and player modes show the same text there.
            int labelIndex = petMenuActive ? actionLabels[menuIndex].length - 1 : 0;
            g.setColor(0);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER. The black copy at the centre and the
            // white copy one pixel up and left give a drop shadow.
            g.drawString(actionLabels[menuIndex][labelIndex], width >> 1, height / 4, 17);
            g.setColor(16777215);
            g.drawString(actionLabels[menuIndex][labelIndex], (width >> 1) - 1, height / 4 - 1, 17);
        }

        // Speech bubbles
        for (idx = 0; idx < units.size(); ++idx) {
            unit = (Character) units.elementAt(idx);
            int bubbleY = unit.y - 16;
            if (unit.bubbles != null && unit.speechTime > 0) {
                int bubbleWidth = unit.bubbles[0].width;
                int bubbleX = unit.x - bubbleWidth / 2 + 8;
                // A bubble pinned by an <r>emotion line with flag "n" keeps its saved position
                // instead of following the unit.
                if (unit.speechX > -1) {
                    bubbleX = unit.speechX;
                    bubbleY = unit.speechY;
                }

                // Keeps the bubble 5 px from the left edge and 9 px from the right. With screen
                // width 240 and bubble width 100, bubbleX stays within 5 to 131.
                if (bubbleX < 5) {
                    bubbleX = 5;
                }

                if (bubbleX > GameCanvas2.screenWidth - bubbleWidth - 9) {
                    bubbleX = GameCanvas2.screenWidth - bubbleWidth - 9;
                }

                --unit.speechTime;
                g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                int bubbleHeight;
                // A single line uses its own item height. Two lines always reserve two font
                // heights plus 4 px padding each.
                if (unit.bubbles[1] == null) {
                    bubbleHeight = unit.bubbles[0].itemHeight;
                } else {
                    bubbleHeight = (GameCanvas2.fontHeight + 4) * 2;
                }

                g.setColor(16777215);
                g.fillRoundRect(bubbleX - 4, bubbleY - unit.spriteHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
                g.setColor(0);
                g.drawRoundRect(bubbleX - 4, bubbleY - unit.spriteHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
                int lineOffset = 0;

                // At most two lines are drawn, stopping at the first null entry. Each line starts
                // below the previous one.
                for (int line = 0; line < 2; ++line) {
                    if (unit.bubbles[line] == null) {
                        break;
                    }

                    unit.bubbles[line].draw(g, 16777215, bubbleX, bubbleY - unit.spriteHeight - 0 - bubbleHeight + lineOffset, false);
                    lineOffset += unit.bubbles[line].itemHeight;
                }

                // Keeps the pointer under the unit but at least 20 px inside both ends of the
                // bubble.
                int arrowX = unit.x + 8;
                if (arrowX < bubbleX + 20) {
                    arrowX = bubbleX + 20;
                } else if (arrowX > bubbleX + bubbleWidth - 20) {
                    arrowX = bubbleX + bubbleWidth - 20;
                }

                if (sideImage == null) {
                    sideImage = GameCanvas2.loadImage("sa");
                }

                g.drawImage(sideImage, arrowX, bubbleY - unit.spriteHeight - 0, 17);
            } else {
                // Once speechTime runs out the bubble is dropped, so the unit's effect, if any, is
                // drawn in its place from then on.
                unit.bubbles = null;
                if (unit.effectType >= 0) {
                    unit.drawEffect(g, unit.x, bubbleY - unit.spriteHeight);
                }
            }
        }

        // In auto-fight only the banner is added. The early return skips the turn timer, menu,
        // soft keys, prompts and round title.
        if (GameCanvas2.bootDone) {
            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            if (autoImage == null) {
                autoImage = GameCanvas2.loadImage("auto");
            }

            g.drawImage(autoImage, GameCanvas2.screenWidth / 2 - 52, GameCanvas2.fontHeight, 20);
            return;
        }

        // The number drops by one every 10 ticks, so 25 lasts about 250 ticks. When it goes
        // negative, any target pick in progress is cancelled.
        if (turnTimer >= 0) {
            GameCanvas2.instance.drawIcon(g, width / 2 - 17, height - 16, 36 + GameCanvas2.tick % 4);
            GameCanvas2.instance.drawBitmapText(g, width / 2, height - 13, String.valueOf(turnTimer), 0, -1);
            if (GameCanvas2.tick % 10 == 0) {
                --turnTimer;
            }

            if (turnTimer < 0) {
                clearSelection();
            }
        }

        if (menuIndex >= 0 && menuIndex <= 4) {
            // The strip is 160 px wide and centred, matching the slot hit boxes that remap checks.
            drawHead(g, width / 2 - 80, GameCanvas2.screenHeight * 3 / 4, menuIndex);
            GameCanvas2.instance.drawSoftKeys(g, "确定", null, false);
            if (ownPetSlot > 0 && (manualControl || petMenuActive)) {
                GameCanvas2.drawTextLine(g, 0, 0, "选择宠物的动作", 16777215, 20);
            }
        }

        if (actionType >= 0) {
            GameCanvas2.instance.drawSoftKeys(g, "确定", "返回", false);
        }

        // Types 2 and 11 are the picks that choose an enemy-side (side-1) unit, and they are the
        // only ones that show this prompt.
        if (actionType == 2 || actionType == 11) {
            GameCanvas2.drawTextLine(g, 0, 0, "请选择目标", 16777215, 20);
        }

        // Centres the round title by measuring the same string it draws.
        GameCanvas2.drawTextLine(g, (GameCanvas2.screenWidth - GameCanvas2.font.stringWidth("第" + round + "回合")) / 2, 0, "第" + round + "回合", 16777215, 20);
    }

    /**
     * Draws the menu strip at (x, y), with the highlight frame and the slot's label cut out of
     * menuImage by clipping. Each slot is 32 px apart, and the final clip leaves the screen
     * limited to the battle area.
     */
    private void drawHead(Graphics g, int x, int y, int slot) {
        g.setClip(x, y, 160, 32);
        g.drawImage(GameCanvas2.getCachedImage("tou7"), x, y, 20);
        if (menuImage == null) {
            menuImage = GameCanvas2.loadImage("fmenu");
        }

        g.drawImage(menuImage, x - 40, y - 16, 20);
        g.setClip(0, 0, 240, 320);
        // A 40 x 40 clip around the selected slot shows only that part of menuImage, which acts as
        // the highlight frame.
        g.setClip(x + slot * 32 - 3, y - 3, 40, 40);
        g.drawImage(menuImage, x + slot * 32 - 3, y - 16, 0);
        g.setClip(x + slot * 32 + 4, y - 16, 25, 13);
        // The image is shifted left by slot * 25, so the 25 x 13 clip shows the label at offset
        // slot * 25 of the image's top row. For slot 2, that is the image area from x 50 to 74.
        g.drawImage(menuImage, x + slot * 32 + 4 - slot * 25, y - 16, 0);
        g.setClip(0, 0, width, height);
    }

    /**
     * Dispatch a single server message to its handler by its prefix.
     *
     * @param s the raw message, including the leading {@code <r>} marker
     * @return 1 if the message was handled, 0 if not, or -2 when the
     *         battle is left for the map screen
     */
    private byte handleMessage(String s) {
        Packet cmd;
        Character ch;

        // A new action script closes the menu and stops the turn and notify timers, since the
        // round is now playing out. The parsed Packet then runs in draw.
        if (s.startsWith("<r>act")) {
            panelShown = false;
            GameCanvas2.notifyTimer = -1;
            menuIndex = -1;
            turnTimer = -1;
            (cmd = new Packet()).parse(s, GameCanvas2.tick);
            actions.addElement(cmd);
            if (actionType != -1) {
                clearSelection();
            }
            return 1;
        }
        // The turn timer always restarts. The menu only opens when auto-fight is off.
        if (s.equals("<r>fight")) {
            turnTimer = 25;
            if (!GameCanvas2.bootDone) {
                menuIndex = 0;
                panelShown = true;
            }
            return 1;
        }
        if (s.startsWith("<r>fmenu")) {
            if (!GameCanvas2.bootDone) {
                menuIndex = 0;
                panelShown = true;
            }
            GameCanvas2.screenStack.removeAllElements();
            return 1;
        }
        // Lifts the input lock and hides the overlay.
        if (s.startsWith("<r>cnt")) {
            GameCanvas2.inputLocked = false;
            GameCanvas2.notifyTimer = -1;
            GameCanvas2.instance.overlay.active = false;
            return 1;
        }
        if (s.startsWith("<r>select")) {
            // The type is the number between the 9-character "<r>select" prefix and the first
            // comma. For example, "<r>select2,attack" gives type 2 and prefix "attack ".
            actionType = Byte.parseByte(s.substring(9, s.indexOf(",")));
            int comma;
            // Type 8 takes no pick. The prefix starts at character 11, just after the comma when
            // the type is one digit, and the command is sent at once for the unit at index 0.
            if (actionType == 8) {
                actionPrefix = s.substring(11) + " ";
                panelShown = true;
                targetIndex = 0;
                ch = (Character) units.elementAt(targetIndex);
                GameCanvas2.sendCommand(actionPrefix + ch.id);
                clearSelection();
                panelShown = false;
                GameCanvas2.screenStack.removeAllElements();
                resetMenu();
            } else {
                if ((comma = s.indexOf(",")) == -1) {
                    actionPrefix = s.substring(11) + " ";
                } else {
                    actionPrefix = s.substring(comma + 1) + " ";
                }
                panelShown = true;
                targetIndex = 0;
                // When no unit fits the type, the menu returns to slot 0 and a notice is queued
                // for the message list.
                if (findTarget(actionType, true) == null) {
                    menuIndex = 0;
                    actionPrefix = null;
                    GameCanvas2.messages.addElement("<pmg>没有合适的对象");
                }
            }
            return 1;
        }
        if (s.startsWith("<r>step")) {
            // The id follows "<r>step ". A living unit steps 16 px from home: +16 when facing 1
            // and -16 when facing 0.
            int id = Integer.parseInt(s.substring(8));
            if ((ch = findUnit(id)) != null && !ch.downed) {
                ch.x = ch.homeX + 16 * (ch.facing * 2 - 1);
            }
            return 1;
        }
        if (s.startsWith("<r>lm")) {
            // Fields start after "<r>lm " and come in the order id, hp, mp. Lines for unknown
            // units are consumed without effect.
            Tokenizer2.setSource(s, 6, ",");
            if ((ch = findUnit(Integer.parseInt(Tokenizer2.nextToken()))) != null) {
                ch.hp = Integer.parseInt(Tokenizer2.nextToken());
                ch.mp = Integer.parseInt(Tokenizer2.nextToken());
            }
            return 1;
        }
        if (s.startsWith("<r>auto")) {
            // Character 8 is the flag after "<r>auto ". '1' starts auto-fight and drops any open
            // menu or pick.
            if (s.charAt(8) == '1') {
                GameCanvas2.bootDone = true;
                GameCanvas2.touchController.loadChannels("<msg>开始自动战斗");
                menuIndex = -1;
                actionType = -1;
                clearSelection();
            } else {
                GameCanvas2.bootDone = false;
                GameCanvas2.touchController.loadChannels("<msg>自动战斗已经关闭");
            }
            return 1;
        }

        // Leaves the battle for a new map scene and starts an overlay phase of 2, 3 or 4, because
        // abs(nextInt() % 3) lies in 0 to 2. Returning -2 stops pack's pass.
        if (s.startsWith("<r>walk") || s.startsWith("<r>follow")) {
            GameCanvas2.activeScreen = new MapScene4();
            MapScene4.hero = null;
            GameCanvas2.instance.overlay.startPhaseFlagged(Math.abs(GameCanvas2.rng.nextInt() % 3) + 2, false);
            System.gc();
            return -2;
        }
        if (s.startsWith("<r>person")) {
            // The parsed unit is appended, so roster order, and therefore target cycling order,
            // follows the order of the person lines.
            units.addElement(parsePerson(s));
            return 1;
        }
        if (s.startsWith("<r>skill")) {
            // "<r>skill" is 8 characters and the name starts at index 9, after one separator. A
            // line shorter than 10 characters carries no name and clears it.
            if (s.length() < 10) {
                skillName = null;
            } else {
                skillName = s.substring(9);
            }
            return 1;
        }
        if (s.startsWith("<r>item")) {
            // Same pattern as skill: the name starts at index 8, and a line shorter than 9
            // characters clears it.
            if (s.length() < 9) {
                itemName = null;
            } else {
                itemName = s.substring(8);
            }
            return 1;
        }
        if (s.startsWith("<r>ownpet")) {
            // One digit at index 9, converted by subtracting '0'. A positive value enables the pet
            // menu.
            ownPetSlot = s.charAt(9) - 48;
            return 1;
        }
        if (s.startsWith("<r>user")) {
            // '0' at index 7 turns on manual control, under which resetMenu always opens the pet
            // menu after a player command.
            manualControl = s.charAt(7) == '0';
        } else {
            if (s.startsWith("<r>peti")) {
                if (s.length() >= 8) {
                    s.substring(7);
                }
                return 1;
            }
            if (s.startsWith("<r>pets")) {
                if (s.length() < 8) {
                    petSkillName = null;
                } else {
                    petSkillName = s.substring(7);
                }
                return 1;
            }

            // Once set, the round-end script no longer reopens the action panel.
            if (s.startsWith("<r>endfight")) {
                fightEnded = true;
                return 1;
            }
            if (s.startsWith("<r>quake")) {
                // Fields after "<r>quake " are pause frames, then shake frames.
                Tokenizer2.setSource(s, 9, ",");
                GameCanvas2.pauseFrames = Integer.parseInt(Tokenizer2.nextToken());
                GameCanvas2.shakeFrames = Integer.parseInt(Tokenizer2.nextToken());
                return 1;
            }
            if (s.startsWith("<r>dXYZ")) {
                // Fields are id, grid column, grid row and an optional base frame. The home
                // position becomes the pixel position of that grid cell.
                Tokenizer2.setSource(s, 8, ",");
                ch = findUnit(Integer.parseInt(Tokenizer2.nextToken()));
                int x = Integer.parseInt(Tokenizer2.nextToken());
                int y = Integer.parseInt(Tokenizer2.nextToken());
                if (ch != null) {
                    ch.homeX = positionOf(x, y)[0];
                    ch.homeY = positionOf(x, y)[1];
                }

                try {
                    // A token that isn't a number falls back to base frame 6 for side-0 units and
                    // 4 for others.
                    ch.baseFrame = Integer.parseInt(Tokenizer2.nextToken());
                } catch (NumberFormatException ex) {
                    ch.baseFrame = ch.side == 0 ? 6 : 4;
                }

                return 1;
            }
            if (s.startsWith("<r>emotion")) {
                // Fields are id, display time, emotion and an optional "n" flag. A line for an
                // unknown id returns 0.
                Tokenizer2.setSource(s, 11, ",");
                if ((ch = findUnit(Integer.parseInt(Tokenizer2.nextToken()))) == null) {
                    return 0;
                }
                ch.speechTime = Integer.parseInt(Tokenizer2.nextToken());
                ch.setEmotion(Tokenizer2.nextToken());
                // "n" pins the bubble at the unit's current position, centred in the same way draw
                // centres a free bubble.
                if ("n".equals(Tokenizer2.nextToken())) {
                    ch.speechX = ch.x - ch.bubbles[0].width / 2 + 8;
                    ch.speechY = ch.y - 16;
                }
                return 1;
            }
            if (s.startsWith("<r>effect")) {
                Tokenizer2.setSource(s, 10, ",");
                (ch = findUnit(Integer.parseInt(Tokenizer2.nextToken()))).effectType = 2;
                ch.effectDelay = Integer.parseInt(Tokenizer2.nextToken());
                if (ch == null) {
                    return 0;
                }
                return 1;
            }
            if (s.startsWith("<r>shut")) {
                // "1" after "<r>shut" silences the unit, which makes lookup skip slot 1 when
                // moving through the menu.
                if ((s = s.substring(7)).equals("1")) {
                    silenced = true;
                } else {
                    silenced = false;
                }

                return 1;
            }
        }

        return 0;
    }

    /**
     * Decides the menu that follows a player command. Under manual control the pet menu always
     * opens. After a pet choice, pet mode is switched off. Otherwise the pet menu opens only when
     * ownPetSlot is positive.
     */
    private void resetMenu() {
        if (manualControl) {
            actionPrefix = null;
            menuIndex = 0;
            petMenuActive = true;
            return;
        }
        if (petMenuActive) {
            petMenuActive = false;
            return;
        }
        if (ownPetSlot > 0) {
            actionPrefix = null;
            menuIndex = 0;
            petMenuActive = true;
        }
    }

    /**
     * Parse a {@code <r>person} roster line into a Character. When a grid
     * position is given, the unit is placed on the board.
     *
     * @param s the raw line starting {@code <r>person}
     * @return a populated Character object
     */
    private static Character parsePerson(String s) {
        // Layout: "<r>person" is followed by a side digit at index 10 and a facing digit at index
        // 12, and comma fields start at index 15. The fields are name, frame count n, n frame ids,
        // id, hp, mp, downed flag, grid column and grid row. With n = 2, the id is parts[4] and
        // the row is parts[9].
        Character gameObj = new Character();
        gameObj.visible = true;
        String[] parts = Tokenizer2.split(s.substring(15), ",");
        String name = parts[0];
        int n = Integer.parseInt(parts[1]);
        gameObj.frameIds = new int[n];
        for (int i = 0; i < n; i++) {
            if (parts[i + 2] != null && parts[i + 2].length() > 0) {
                gameObj.frameIds[i] = Integer.parseInt(parts[i + 2]);
            }
        }
        int spriteId = gameObj.frameIds[0];
        // Sprite ids above 12 keep only spriteId and drop the per-part frame list, which
        // frames.draw otherwise receives.
        if (spriteId > 12) {
            gameObj.frameIds = null;
        }
        gameObj.spriteId = (short) spriteId;
        if (Character.frameSet(gameObj.spriteId) != null) {
            gameObj.spriteHeight = Character.frameSet(gameObj.spriteId).maxDuration;
        }
        gameObj.cullMargin = 32;
        gameObj.id = (short) Integer.parseInt(parts[2 + n]);
        gameObj.hp = Integer.parseInt(parts[3 + n]);
        gameObj.mp = Integer.parseInt(parts[4 + n]);
        gameObj.downed = "1".equals(parts[5 + n]);
        boolean hasGridFields = false;
        String gridXField = parts[6 + n];
        String gridYField = parts[7 + n];
        // Empty or "0" fields leave the home value at 0. Whether the unit is placed on the board
        // depends only on the row field.
        if (gridXField != null && !"".equals(gridXField) && !"0".equals(gridXField)) {
            gameObj.homeX = Integer.parseInt(gridXField);
        }
        if (gridYField != null && !"".equals(gridYField) && !"0".equals(gridYField)) {
            gameObj.homeY = Integer.parseInt(gridYField);
            hasGridFields = true;
        }
        gameObj.setName(name, 1000);
        // A leading colon on the first label is removed before display.
        if (gameObj.labels[0].startsWith(":")) {
            gameObj.labels[0] = gameObj.labels[0].substring(1);
        }
        gameObj.facing = (byte) (s.charAt(12) - 48);
        if (hasGridFields) {
            if (s.charAt(10) == '0') {
                gameObj.side = 0;
            } else {
                gameObj.side = 1;
            }
            if (gameObj.facing == 0) {
                // The idle frame is 1 when facing 0 and 3 otherwise. baseFrame stores it so the
                // 'r' script can restore it.
                gameObj.animFrame = (byte) 1;
            } else {
                gameObj.animFrame = (byte) 3;
            }
            gameObj.baseFrame = gameObj.animFrame;
            FrameSet2 frameSet;
            if ((frameSet = Character.frameSet(gameObj.spriteId)) != null) {
                gameObj.spriteHeight = frameSet.maxDuration;
            } else {
                gameObj.spriteHeight = 40;
            }
            // Converts the grid cell to pixels. With cellWidth 10, gridX 10, cellHeight 12 and
            // gridY 4, column 5 and row 10 give (65, 130); x is 65 + 16 - 8 = 73, and with
            // spriteHeight 40, y is 130 + 20 = 150. From here on, homeX and homeY hold pixels, not
            // grid units.
            gameObj.x = positionOf(gameObj.homeX, gameObj.homeY)[0] + gameObj.cullMargin / 2 - 8;
            gameObj.y = positionOf(gameObj.homeX, gameObj.homeY)[1] + (gameObj.spriteHeight + 1) / 2;
            gameObj.homeX = gameObj.x;
            gameObj.homeY = gameObj.y;
        }
        return gameObj;
    }

    /**
     * Draw each visible unit: its name label (unless
     * {@code GameCanvas2.loggedIn} is set), its sprite and, when selected,
     * the selection marker and highlighted name.
     *
     * @param g    the graphics context
     * @param list the unit roster
     */
    private static void drawNames(Graphics g, Vector list) {
        for (int idx = 0; idx < list.size(); idx++) {
            Character unit;
            int x = (unit = (Character) list.elementAt(idx)).x;
            int y = unit.y;
            if (unit.visible) {
                // Names are drawn with a one-pixel black shadow, and only while
                // GameCanvas2.loggedIn is false.
                if (!GameCanvas2.loggedIn) {
                    g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                    g.setColor(0);
                    g.drawString(unit.labels[0], x + 1, unit.y - unit.spriteHeight - GameCanvas2.fontHeight, 17);
                    g.setColor(16777215);
                    g.drawString(unit.labels[0], x, unit.y - unit.spriteHeight - GameCanvas2.fontHeight - 1, 17);
                }
                FrameSet2 frames = null;
                if (unit.spriteId != -1) {
                    frames = Character.frameSet(unit.spriteId);
                }
                // A unit without a frame set still gets its name, but no sprite or selection mark.
                if (frames == null) {
                    continue;
                }
                if (unit.downed) {
                    // Downed units use frame 14 when their id is below 20 and frame 13 otherwise.
                    if (unit.id < 20) {
                        unit.animFrame = 14;
                    } else {
                        unit.animFrame = 13;
                    }
                }
                // spriteHeight is refreshed every frame from the set, and name and bubble offsets
                // use it.
                unit.spriteHeight = frames.maxDuration;
                frames.draw(g, unit.frameIds, x, y, unit.animFrame, GameCanvas2.tick);
                // The selection icon sits 20 px to the facing side, at half the sprite's height.
                if (unit.facing == 1) {
                    x = x + 20;
                } else {
                    x = x - 20;
                }
                y = y - unit.spriteHeight / 2;
                if (unit.selected) {
                    y -= 2;
                    if (unit.side == 0) {
                        if (unit.facing == 1) {
                            GameCanvas2.instance.drawIcon(g, x + 10, y, 40);
                        } else {
                            GameCanvas2.instance.drawIcon(g, x + 10, y, 41);
                        }
                    } else if (unit.facing == 0) {
                        GameCanvas2.instance.drawIcon(g, x, y, 41);
                    } else {
                        GameCanvas2.instance.drawIcon(g, x, y, 40);
                    }
                }
                // The selected name is drawn at the same spot as the normal label, but in the
                // unit's own colour over a black shadow.
                if (unit.selected) {
                    x = unit.x;
                    y = unit.y - unit.spriteHeight - GameCanvas2.fontHeight - 10;
                    GameCanvas2.drawTextLine(g, x + 1, y + 10, unit.labels[0], 0, 17);
                    GameCanvas2.drawTextLine(g, x, y + 9, unit.labels[0], unit.colors[0], 17);
                }
            }
        }
    }

    /**
     * First clears every selection mark. It then scans cyclically from targetIndex for a unit that
     * matchesTarget accepts, marks it, stores its index and returns it. It returns null when none
     * matches, which leaves nothing selected. Forward with 5 units and targetIndex 3 tries 4, 0,
     * 1, 2, 3; backward tries 2, 1, 0, 4, 3, so the current unit is always tried last. Type 8
     * returns null at once.
     */
    private Character findTarget(int targetType, boolean forward) {
        Character unit = null;
        if (targetType == 8) {
            return unit;
        }
        int size = units.size();
        int idx;
        Character current;
        for (idx = 0; idx < size; ++idx) {
            current = (Character) units.elementAt(idx);
            current.selected = false;
        }

        if (targetType == 8) {
            current = (Character) units.elementAt(targetIndex);
            if ((idx = targetIndex + 1) < size) {
                unit = (Character) units.elementAt(idx);
                targetIndex = (byte) idx;
                unit.selected = true;
                return unit;
            }

            if (0 <= targetIndex) {
                unit = (Character) units.elementAt(0);
                targetIndex = 0;
                unit.selected = true;
                return unit;
            }
        }

        if (forward) {
            for (idx = targetIndex + 1; idx < size; ++idx) {
                unit = (Character) units.elementAt(idx);
                if (matchesTarget(targetType, unit)) {
                    targetIndex = (byte) idx;
                    unit.selected = true;
                    return unit;
                }
            }

            for (idx = 0; idx <= targetIndex; ++idx) {
                unit = (Character) units.elementAt(idx);
                if (matchesTarget(targetType, unit)) {
                    targetIndex = (byte) idx;
                    unit.selected = true;
                    return unit;
                }
            }
        } else {
            for (idx = targetIndex - 1; idx >= 0; --idx) {
                unit = (Character) units.elementAt(idx);
                if (matchesTarget(targetType, unit)) {
                    targetIndex = (byte) idx;
                    unit.selected = true;
                    return unit;
                }
            }

            for (idx = size - 1; idx >= targetIndex; --idx) {
                unit = (Character) units.elementAt(idx);
                if (matchesTarget(targetType, unit)) {
                    targetIndex = (byte) idx;
                    unit.selected = true;
                    return unit;
                }
            }
        }

        return null;
    }

    /**
     * Target codes: 1 and 3 mean a living side-0 unit, 2 and 4 a living side-1 unit, 5 any living
     * unit, 6 the unit whose id is ownId, 7 a downed side-0 unit, 9 a downed side-1 unit, 10 any
     * side-0 unit, 11 any side-1 unit and 12 anyone. Code 0 matches the unit whose id is ownId +
     * 3. Other codes match nothing.
     */
    private boolean matchesTarget(int code, Character ch) {
        switch (code) {
            case 0:
                if (ch.id == ownId + 3) {
                    return true;
                }
            default:
                break;
            case 1:
                if (ch.side == 0 && !ch.downed) {
                    return true;
                }
                break;
            case 2:
                if (ch.side == 1 && !ch.downed) {
                    return true;
                }
                break;
            case 3:
                if (ch.side == 0 && !ch.downed) {
                    return true;
                }
                break;
            case 4:
                if (ch.side == 1 && !ch.downed) {
                    return true;
                }
                break;
            case 5:
                if (!ch.downed) {
                    return true;
                }
                break;
            case 6:
                if (ch.id == ownId) {
                    return true;
                }
                break;
            case 7:
                if (ch.side == 0 && ch.downed) {
                    return true;
                }
                break;
            case 9:
                if (ch.side == 1 && ch.downed) {
                    return true;
                }
                break;
            case 10:
                if (ch.side == 0) {
                    return true;
                }
                break;
            case 11:
                if (ch.side == 1) {
                    return true;
                }
                break;
            case 12:
                return true;
        }
        return false;
    }

    /**
     * Run one step of a queued script command, selected by its type
     * character.
     *
     * @param g   the graphics context
     * @param cmd the action command
     * @return 1 if finished, 0 if still running, or 2 after the round-end
     * command (round increment and return to the player menu).
     */
    private byte runAction(Graphics g, Packet cmd) {
        // Before its frameTime a script returns 0 and draws nothing. elapsed counts ticks from the
        // start.
        if (GameCanvas2.tick >= cmd.frameTime) {
            int elapsed = GameCanvas2.tick - cmd.frameTime;
            // Type '0' is a unit's own move. It is nudged 8 px on each of the first two ticks, 16
            // px in all, and from tick 4 it stands 16 px off home. It finishes when its animation
            // ends, or after two ticks when it has none.
            if (cmd.type == '0') {
                Character actor = findUnit(cmd.value);
                if (elapsed < 2) {
                    if (actor.facing == 1) {
                        actor.x -= 8;
                    } else {
                        actor.x += 8;
                    }
                }
                // Each helper nulls the Packet field it reads, so each text is shown only once,
                // even though this runs every tick.
                if (cmd.label != null) {
                    addSpeech(actor, cmd);
                }
                if (cmd.tag != null) {
                    addThought(actor, cmd);
                }
                if (cmd.text != null) {
                    addSprite(actor, cmd);
                }
                if (elapsed >= 4) {
                    actor.x = actor.homeX + (actor.facing * 2 - 1) * 16;
                    actor.y = actor.homeY;
                }
                if (cmd.optionOne != -1) {
                    if (runFrame(g, cmd, actor.x, actor.y, actor.x, actor.y, cmd.frameTime, GameCanvas2.tick) > 0) {
                        return (byte) 1;
                    }
                } else if (elapsed >= 2) {
                    return (byte) 1;
                }
            } else if (cmd.type == '1') {
                // Type '1' is a melee rush. Each of the first four ticks closes a quarter of the
                // remaining gap; an 80 px gap moves 20, 15, 11 and 8 px. The attacker then stands
                // 4 px from the target, and it returns home on tick 5, which finishes the script.
                Character attacker = findUnit(cmd.value);
                Character target = findUnit(cmd.value2);
                if (elapsed < 4) {
                    attacker.x += (target.x - attacker.x) / 4;
                    attacker.y += (target.y - attacker.y) / 4;
                } else {
                    if (attacker.side == 0) {
                        attacker.x = target.x - 4;
                    } else {
                        attacker.x = target.x + 4;
                    }
                    attacker.y = target.y;
                }
                if (cmd.text != null) {
                    addSideSprite(attacker, cmd);
                }
                if (elapsed > 4) {
                    attacker.x = attacker.homeX + (attacker.side * -2 + 1) * 16;
                    attacker.y = attacker.homeY;
                    return (byte) 1;
                }
            } else if (cmd.type == '2') {
                // Type '2' is an in-place animation on the unit. Speech is delayed until after
                // tick 2.
                Character actor = findUnit(cmd.value);
                if (cmd.text != null) {
                    addSprite(actor, cmd);
                }
                if (elapsed > 2 && cmd.label != null) {
                    addSpeech(actor, cmd);
                }
                if (cmd.tag != null) {
                    addThought(actor, cmd);
                }
                if (runFrame(g, cmd, actor.x, actor.y, actor.x, actor.y, cmd.frameTime, GameCanvas2.tick) > 0) {
                    return (byte) 1;
                }
            } else {
                // Type '3' is a projectile. It flies from the caster to a target, or to a screen
                // edge at mid-height: value2 -1 uses the caster's own-side edge, 32 px for side 0,
                // and 0 uses the opposite edge, width - 32.
                if (cmd.type == '3') {
                    Character caster = findUnit(cmd.value);
                    int startX = caster.x;
                    int startY = caster.y;
                    int endX = 0;
                    int endY;
                    if (cmd.value2 == -1) {
                        if (caster.side == 0) {
                            endX = 32;
                        } else {
                            endX = width - 32;
                        }
                        endY = startY = height / 2;
                    } else if (cmd.value2 == 0) {
                        if (caster.side == 0) {
                            endX = width - 32;
                        } else {
                            endX = 32;
                        }
                        endY = startY = height / 2;
                    } else {
                        Character target = findUnit(cmd.value2);
                        endX = target.x;
                        endY = target.y;
                    }

                    if (cmd.text != null) {
                        addSideSprite(caster, cmd);
                    }

                    if (runFrame(g, cmd, startX, startY, endX, endY, cmd.frameTime, GameCanvas2.tick) > 0) {
                        return (byte) 1;
                    }
                } else {
                    // Types '4' and '5' down and revive a unit in one tick. A revived unit also
                    // gets its idle frame back.
                    if (cmd.type == '4') {
                        findUnit(cmd.value).downed = true;
                        return (byte) 1;
                    }

                    if (cmd.type == '5') {
                        Character unit;
                        (unit = findUnit(cmd.value)).downed = false;
                        if (unit.facing == 0) {
                            unit.animFrame = (byte) 1;
                        } else {
                            unit.animFrame = (byte) 3;
                        }

                        return (byte) 1;
                    }

                    // Type '6' steps a unit 16 px from home by side: +16 for side 1 and -16 for
                    // side 0.
                    if (cmd.type == '6') {
                        Character unit;
                        if ((unit = findUnit(cmd.value)) != null) {
                            unit.x = unit.homeX + 16 * (unit.side * 2 - 1);
                        }

                        return (byte) 1;
                    }

                    if (cmd.type == '7') {
                        this.addCenterBanner(cmd);
                        cmd.text = null;
                        return (byte) 1;
                    }

                    // Type '8' hands its text to the shared message list and clears it from the
                    // Packet.
                    if (cmd.type == '8') {
                        GameCanvas2.messages.addElement(cmd.text);
                        cmd.text = null;
                        return (byte) 1;
                    }

                    Vector targets;
                    // Type '9' is the round end. It increments the round, snaps every unit home
                    // and arms the menu delay unless the fight has ended. Returning 2 also removes
                    // the script in draw.
                    if (cmd.type == '9') {
                        ++this.round;
                        int count = units.size();

                        for (int idx = 0; idx < count; ++idx) {
                            Character unit;
                            (unit = (Character) units.elementAt(idx)).x = unit.homeX;
                            unit.y = unit.homeY;
                        }

                        if (!this.fightEnded) {
                            this.delayTimer = 6;
                            this.panelShown = true;
                        }

                        GameCanvas2.sendCommand("eft ");
                        return (byte) 2;
                    }

                    if (cmd.type == 'a') {
                        // Type 'a' tiles the effect over the whole screen, centred. With tileSize
                        // 40 on a 240 x 320 screen there are 6 columns and 8 rows and no margin.
                        // All tiles share one timing, so they finish on the same tick.
                        int columns = GameCanvas2.screenWidth / cmd.tileSize;
                        int rows = GameCanvas2.screenHeight / cmd.tileSize;
                        int left = GameCanvas2.screenWidth - columns * cmd.tileSize >> 1;
                        int top = GameCanvas2.screenHeight - rows * cmd.tileSize >> 1;
                        int done = 0;

                        for (int col = 0; col < columns; ++col) {
                            for (int row = 0; row < rows; ++row) {
                                done |= runFrame(g, cmd, left + col * cmd.tileSize, top + row * cmd.tileSize + cmd.tileSize, left + col * cmd.tileSize, top + row * cmd.tileSize + cmd.tileSize, cmd.frameTime, GameCanvas2.tick);
                            }
                        }

                        if (done > 0) {
                            return (byte) 1;
                        }
                    } else if (cmd.type == 'b') {
                        // On the start tick the grid coordinates stored in offsetX and offsetY are
                        // replaced by pixels. Later ticks reuse those pixels.
                        if (GameCanvas2.tick == cmd.frameTime) {
                            int[] pos = positionOf(cmd.offsetX, cmd.offsetY);
                            cmd.offsetX = pos[0];
                            cmd.offsetY = pos[1];
                        }

                        if (runFrame(g, cmd, cmd.offsetX, cmd.offsetY, cmd.offsetX, cmd.offsetY, cmd.frameTime, GameCanvas2.tick) > 0) {
                            return (byte) 1;
                        }
                    } else {
                        // Type 'c' finishes at once without any effect.
                        if (cmd.type == 'c') {
                            return (byte) 1;
                        }

                        // Type 's' places a one-tick label centred on a grid point or unit.
                        if (cmd.type == 's') {
                            int[] pos = positionOf(cmd.offsetX, cmd.offsetY);
                            this.addLabel(cmd, pos[0], pos[1]);
                            return (byte) 1;
                        }

                        if (cmd.type == 'z') {
                            findUnit(cmd.value);
                            int separator;
                            if ((separator = cmd.text.indexOf("\u001e")) > 0) {
                                cmd.text.substring(0, separator);
                                Integer.parseInt(cmd.text.substring(separator + 1), 16);
                            }

                            return (byte) 1;
                        }

                        // Type 'x' walks a unit to a point over counter ticks. The step is fixed
                        // on the start tick with integer division; 73 to 133 over 4 ticks is 15 px
                        // per tick. The last tick snaps to the exact point.
                        if (cmd.type == 'x') {
                            Character mover = findUnit(cmd.value);
                            int[] pos = positionOf(cmd.offsetX, cmd.offsetY);
                            FrameSet2 frames;
                            if ((frames = Character.frameSet(mover.spriteId)) != null) {
                                mover.spriteHeight = frames.maxDuration;
                            } else {
                                mover.cullMargin = 0;
                                mover.spriteHeight = 0;
                            }

                            pos[0] = pos[0] + mover.cullMargin / 2 - 8;
                            pos[1] = pos[1] + (mover.spriteHeight + 1) / 2;
                            if (cmd.frameTime == GameCanvas2.tick) {
                                mover.stepX = (pos[0] - mover.x) / cmd.counter;
                                mover.stepY = (pos[1] - mover.y) / cmd.counter;
                            }

                            // A letter picks the walking frame: 'd', 'r' and 'u' give 4, 'l' gives
                            // 2, and other letters leave it unchanged. A numeric name sets the
                            // frame directly.
                            if (cmd.imageName.charAt(0) >= 'a' && cmd.imageName.charAt(0) <= 'z') {
                                if (frames != null) {
                                    switch (cmd.imageName.charAt(0)) {
                                        case 'd':
                                            mover.animFrame = 4;
                                            break;
                                        case 'e':
                                        case 'f':
                                        case 'g':
                                        case 'h':
                                        case 'i':
                                        case 'j':
                                        case 'k':
                                        case 'm':
                                        case 'n':
                                        case 'o':
                                        case 'p':
                                        case 'q':
                                        case 's':
                                        case 't':
                                        case 'v':
                                        case 'w':
                                        case 'x':
                                        case 'y':
                                        default:
                                            break;
                                        case 'l':
                                            mover.animFrame = 2;
                                            break;
                                        case 'r':
                                            mover.animFrame = 4;
                                            break;
                                        case 'u':
                                            mover.animFrame = 4;
                                    }
                                }
                            } else {
                                mover.animFrame = (byte) Integer.parseInt(cmd.imageName);
                            }

                            // When the walk ends, walking frame 6 becomes 1 and 5 becomes 3, and
                            // any other frame drops by one.
                            if (GameCanvas2.tick >= cmd.frameTime + cmd.counter) {
                                mover.x = pos[0];
                                mover.y = pos[1];
                                if (mover.animFrame == 6) {
                                    mover.animFrame = 1;
                                } else if (mover.animFrame == 5) {
                                    mover.animFrame = 3;
                                } else {
                                    --mover.animFrame;
                                }

                                return (byte) 1;
                            }

                            // Downed units don't move during the walk, but they still snap to the
                            // point at the end.
                            if (!mover.downed) {
                                mover.x += mover.stepX;
                                mover.y += mover.stepY;
                            }
                        } else if (cmd.type == 'r') {
                            (targets = new Vector()).removeAllElements();
                            // Type 'r' returns one unit home, or the whole roster when value is -1
                            // or less. Steps are fixed on the start tick, and the last tick
                            // restores each unit's home and baseFrame.
                            if (cmd.value > -1) {
                                targets.addElement(findUnit(cmd.value));
                            } else {
                                targets = units;
                            }

                            for (int idx = 0; idx < targets.size(); ++idx) {
                                Character unit = (Character) targets.elementAt(idx);
                                if (cmd.frameTime == GameCanvas2.tick) {
                                    unit.stepX = (unit.homeX - unit.x) / cmd.counter;
                                    unit.stepY = (unit.homeY - unit.y) / cmd.counter;
                                    if (Character.frameSet(unit.spriteId) != null) {
                                        if (unit.side == 0) {
                                            unit.animFrame = 1;
                                        } else {
                                            unit.animFrame = 3;
                                        }
                                    }
                                }

                                if (GameCanvas2.tick >= cmd.frameTime + cmd.counter) {
                                    unit.x = unit.homeX;
                                    unit.y = unit.homeY;
                                    unit.animFrame = (byte) unit.baseFrame;
                                    continue;
                                }

                                unit.x += unit.stepX;
                                unit.y += unit.stepY;
                            }

                            if (GameCanvas2.tick >= cmd.frameTime + cmd.counter) {
                                return (byte) 1;
                            }
                        } else if (cmd.type == 'y') {
                            // Type 'y' shows speech and thought text only. Each is added once,
                            // because the helpers null the fields.
                            Character unit = findUnit(cmd.value);
                            if (cmd.label != null) {
                                addSpeech(unit, cmd);
                            }
                            if (cmd.tag != null) {
                                addThought(unit, cmd);
                            }
                        } else if (cmd.type == 'q') {
                            // Type 'q' starts a screen shake of offsetX frames with no pause.
                            GameCanvas2.pauseFrames = 0;
                            GameCanvas2.shakeFrames = cmd.offsetX;
                            return (byte) 1;
                        }
                        else if (cmd.type == 'e') {
                            // Types 'e' and 'h' re-queue their text as <r>emotion and <r>effect
                            // lines, so handleMessage applies them on its next pass.
                            GameCanvas2.messages.addElement("<r>emotion " + cmd.text);
                            return (byte) 1;
                        }
                        else if (cmd.type == 'h') {
                            GameCanvas2.messages.addElement("<r>effect " + cmd.text);
                            return (byte) 1;
                        }
                    }
                }
            }
        }
        return (byte) 0;
    }

    /**
     * Returns -1 before the start tick and 1 once elapsed passes the length; otherwise it draws
     * and returns 0. The length is 4 unless the unit's sequence has frames, in which case it is
     * the longer of the unit and effect sequences.
     */
    private static byte runFrame(Graphics g, Packet cmd, int start_x, int start_y, int end_x, int end_y, int frameTime, int tick) {
        int elapsed;
        if ((elapsed = tick - frameTime) < 0) {
            return -1;
        }

        int length = 4;
        int effectLength = 0;
        int unitLength = 0;
        Character unit = null;
        FrameSet2 unitFrames = null;
        FrameSet2 effectFrames = null;
        if (cmd.optionOne != -1 && (unitFrames = Character.frameSet((unit = findUnit(cmd.value)).spriteId)) != null) {
            unitLength = unitFrames.sequences[cmd.optionOne].length;
        }

        if (cmd.optionTwo != -1 && (effectFrames = Character.frameSet(cmd.optionTwo)) != null) {
            effectLength = effectFrames.sequences[cmd.optionThree].length;
        }

        if (unitLength > 0) {
            length = unitLength > effectLength ? unitLength : effectLength;
        }

        if (elapsed > length) {
            return 1;
        }

        int drawX;
        int drawY;
        // Each tick moves by the remaining distance divided by the ticks left. From 0 to 100 over
        // length 4, this gives 25, 33, 50, 100, then 100.
        if (elapsed != length) {
            drawX = (end_x - start_x) / (length - elapsed) + start_x;
            drawY = (end_y - start_y) / (length - elapsed) + start_y;
        } else {
            drawX = end_x;
            drawY = end_y;
        }

        if (unitFrames != null && unitLength > elapsed) {
            unitFrames.draw(g, unit.frameIds, drawX, drawY, cmd.optionOne, elapsed);
            // Hides the unit's regular sprite for this frame, since the animation has just drawn
            // it.
            unit.visible = false;
        }

        if (effectFrames != null && effectLength > elapsed) {
            effectFrames.draw(g, null, drawX, drawY, cmd.optionThree, elapsed);
        }

        return 0;
    }

    /**
     * Shows a damage or heal number over the unit. "+30|1" shows "30" in direction 1 and adds 30
     * to hpDelta; without "|", the direction is random in 0 to 2. The label must parse as an
     * integer.
     */
    private void addSpeech(Character unit, Packet cmd) {
        FloatingText popup = new FloatingText();
        popup.period = 2;
        int bar;
        if ((bar = cmd.label.indexOf('|')) == -1) {
            popup.label = cmd.label;
            popup.direction = (byte) (Math.abs(GameCanvas2.rng.nextInt()) % 3);
        } else {
            popup.label = cmd.label.substring(0, bar);
            popup.direction = Byte.parseByte(cmd.label.substring(bar + 1, cmd.label.length()));
        }

        popup.frame = 0;
        popup.rising = unit.side == 0;
        popup.x = unit.x - 8;
        popup.y = unit.y - unit.spriteHeight - 8;
        popup.targetY = popup.y - 4;
        popup.targetX = popup.x;
        popup.delay = 2;
        popups.addElement(popup);
        cmd.label = null;
        // Starts the 15-frame window during which draw keeps hpDelta.
        unit.hitFlash = 15;
        if (popup.label.charAt(0) == '+') {
            popup.label = popup.label.substring(1);
        }

        unit.hpDelta += Integer.parseInt(popup.label);
    }

    /**
     * Same popup as addSpeech with period 1, but the text doesn't change hpDelta or start a hit
     * flash.
     */
    private void addThought(Character unit, Packet cmd) {
        FloatingText popup = new FloatingText();
        popup.period = 1;
        int bar;
        if ((bar = cmd.tag.indexOf('|')) == -1) {
            popup.label = cmd.tag;
            popup.direction = (byte) (Math.abs(GameCanvas2.rng.nextInt()) % 3);
        } else {
            popup.label = cmd.tag.substring(0, bar);
            popup.direction = Byte.parseByte(cmd.tag.substring(bar + 1, cmd.tag.length()));
        }

        popup.frame = 0;
        popup.rising = unit.side == 0;
        popup.x = unit.x - 8;
        popup.y = unit.y - unit.spriteHeight - 8;
        popup.targetY = popup.y - 4;
        popup.targetX = popup.x;
        popup.delay = 2;
        popups.addElement(popup);
        cmd.tag = null;
    }

    private void addSprite(Character unit, Packet cmd) {
        FloatingText popup = new FloatingText();
        popup.text = new MenuItem2();
        popup.text.layout(cmd.text, 0, 1000, '9', '9');
        popup.getWidth();
        // Side-0 text is pinned to the left edge, and other sides sit 10 px from the right edge.
        if (unit.side == 0) {
            popup.x = 0;
        } else {
            popup.x = GameCanvas2.screenWidth - popup.width - 10;
        }

        popup.y = unit.y - unit.spriteHeight;
        popup.frame = 4;
        popups.addElement(popup);
        cmd.text = null;
    }

    private void addSideSprite(Character unit, Packet cmd) {
        FloatingText popup = new FloatingText();
        popup.text = new MenuItem2();
        popup.text.layout(cmd.text, 0, 1000, '9', '9');
        popup.getWidth();
        // The text slides across the middle third of the screen; with width 240, side 0 goes from
        // 80 to 160 and side 1 from 160 to 80.
        if (unit.side == 0) {
            popup.x = this.width / 3;
            popup.targetX = this.width / 3 * 2;
        } else {
            popup.x = this.width / 3 * 2;
            popup.targetX = this.width / 3;
        }

        popup.delay = 3;
        popup.frame = 4;
        popups.addElement(popup);
        cmd.text = null;
    }

    private void addCenterBanner(Packet cmd) {
        FloatingText banner = new FloatingText();
        banner.text = new MenuItem2();
        banner.text.layout(cmd.text, 0, 1000, '9', '9');
        banner.getWidth();
        banner.x = width / 2 - banner.width / 2;
        banner.targetX = banner.x;
        banner.y = height / 4;
        banner.targetY = banner.y;
        banner.delay = 0;
        // The Packet's counter becomes the banner's frame value, and the banner stays put at a
        // quarter of the height.
        banner.frame = cmd.counter;
        popups.addElement(banner);
        cmd.text = null;
    }

    /**
     * Screen position for a script coordinate. A negative column refers to
     * the unit whose id is given as the row.
     */
    private static int[] positionOf(int column, int row) {
        int[] pos = new int[2];
        // Column -1 gives the unit's mid-height, -2 its feet, and other negative columns a point
        // half a sprite height below the feet.
        if (column < 0) {
            Character unit = findUnit(row);
            pos[0] = unit.x;
            if (column == -1) {
                pos[1] = unit.y - unit.spriteHeight / 2;
            } else if (column == -2) {
                pos[1] = unit.y;
            } else {
                pos[1] = unit.y + unit.spriteHeight / 2;
            }
        } else if (column < 22) {
            pos[0] = gridX + cellWidth * column + (cellWidth >> 1);
            pos[1] = gridY + cellHeight * row + (cellHeight >> 1);
        } else if (column < 44) {
            pos[0] = gridX + cellWidth * (column - 22);
            pos[1] = gridY + cellHeight * (row - 26);
        }

        return pos;
    }

    private void addLabel(Packet cmd, int x, int y) {
        FloatingText popup = new FloatingText();
        popup.text = new MenuItem2();
        popup.text.layout(cmd.text, 0, 1000, '9', '9');
        popup.getWidth();
        // Centres the text horizontally on x and vertically on y, using the font height.
        popup.x = x - (popup.width >> 1);
        popup.y = y - (GameCanvas2.fontHeight >> 1);
        popup.targetX = popup.x;
        popup.targetY = popup.y;
        popup.delay = 0;
        popup.frame = 4;
        popups.addElement(popup);
        cmd.text = null;
    }

    /**
     * Returns the first unit whose id matches. When none matches, the last unit scanned is
     * returned, and null only when the roster is empty.
     */
    private static Character findUnit(int characterId) {
        Character unit = null;
        int nUnits = units.size();
        for (int idx = 0; idx < nUnits; idx++) {
            unit = (Character) units.elementAt(idx);
            if (characterId == unit.id) {
                break;
            }
        }

        return unit;
    }

    /**
     * Ends any target pick and removes every selection mark.
     */
    private void clearSelection() {
        actionType = -1;
        int size = units.size();

        for (int idx = 0; idx < size; ++idx) {
            ((Character) units.elementAt(idx)).selected = false;
        }

    }

    /**
     * Performs the same steps as the static initialiser: it reports "gf" to MultiME.classLoaded
     * and resets mode.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("gf");
        mode = 0;
    }

    /**
     * Packet scripts waiting to be run by draw. Finished scripts are removed each frame.
     */
    public Vector actions;
    public Vector popups;
    /**
     * The matchesTarget code of the current pick, or -1 when no pick is in progress.
     */
    public byte actionType;
    /**
     * Shows the HP/MP bars. It is also set whenever the menu or a pick opens.
     */
    public boolean panelShown;
    /**
     * Index into units of the selected target. findTarget and taps in remap move it.
     */
    public byte targetIndex;
    /**
     * Turn countdown shown under the board. It is -1 when hidden, and a negative value cancels any
     * pick.
     */
    public int turnTimer = 25;
    public Image background;
    /**
     * Highlighted menu slot, 0 to 4, or -1 when the menu is closed.
     */
    public byte menuIndex = -1;
    /**
     * The command text that the target's id is appended to when a pick is confirmed.
     */
    public String actionPrefix;
    public int width;
    public int height;
    /**
     * Compared with unit ids by target codes 0 and 6 and by taps in remap.
     */
    public int ownId;
    public static Vector units;
    /**
     * Frames left before the menu reopens after a round end. 0 or -1 means it is idle.
     */
    public byte delayTimer;
    public String skillName;
    public String petSkillName;
    public String itemName;
    /**
     * Pet count or slot from <r>ownpet. A positive value enables the pet menu.
     */
    public int ownPetSlot;
    public boolean manualControl;
    public boolean petMenuActive;
    public boolean fightEnded;
    public Image autoImage;
    public Image menuImage;
    public static int gridX;
    public static int gridY;
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Cycled through 0, 1 and 2 by the '*' key.
     */
    public static byte mode;
    /**
     * One row per menu slot, in slot order. The second entry, where present, is the pet-mode
     * label.
     */
    public String[][] actionLabels = {{"普通攻击", "宠物攻击"},
            {"使用技能", "宠物技能"}, {"使用物品"}, {"防御"},
            {"逃跑"}};
    /**
     * Shown in the title and incremented by each round-end script.
     */
    public byte round = 1;
    /**
     * Set by <r>shut. While true, menu navigation skips slot 1.
     */
    public boolean silenced;
    public Image sideImage;
    public Image bloodImage;

    static {
        MultiME.classLoaded("gf");
        mode = 0;
    }

    /**
     * Clears the static state. Because units becomes null, the constructor must run again before
     * findUnit, positionOf or parsePerson are used.
     */
    public static void staticSuperCleaningRoutine() {
        units = null;
        gridX = gridY = cellWidth = cellHeight = mode = 0;
    }

}
