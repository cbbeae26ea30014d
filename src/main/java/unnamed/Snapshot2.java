/*
 * Runs one battle scene. It turns queued server command strings into battle state, replays timed
 * actions frame by frame, draws the field and a five-slot fight menu, and turns key presses and
 * taps into outgoing battle commands. summarize feeds each queued string to handleCommand, which
 * updates fields directly or, for "<r>act", parses a MessageParser10 into pendingActions. draw
 * then plays those actions through playAction and playAnimationStep and spawns FlyingText2
 * effects. Touch goes through translateIds, which turns taps into the key codes that
 * getSpriteIndex handles; choices leave through MainCanvas5.dispatchMessage, and advanceTurn moves
 * between the player and pet choice phases. The unit list and grid metrics are static and are set
 * by the constructor, so the static helpers findUnitById, computePosition and parseUnit work only
 * after an instance has been built.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Per-battle state lives in instance fields, but units and the grid metrics are static so the
 * static helpers can reach them; each new instance's constructor reassigns those shared statics.
 */
public final class Snapshot2 implements RenderSource
{

    /**
     * Reports the class as loaded under the key "rb" and resets cursorFrame;
     * staticClinitSuperClone repeats exactly these steps, so the two must be changed together.
     */
    static
    {
        MultiME.classLoaded("rb");
        cursorFrame = 0;
    }

    /**
     * Builds the battle view from the current screen size and clears leftovers from the previous
     * scene: screen shake, pending "<pmg" messages and every dialog except the current one.
     */
    public Snapshot2()
    {
        viewWidth = MainCanvas5.screenWidth;
        viewHeight = MainCanvas5.screenHeight;
        saImage = MainCanvas5.loadImage("sa");
        // The field is a 22 by 26 grid whose cell size is rounded down; for a 240 by 320 screen,
        // cellWidth is 240/22 = 10 and cellHeight is 320/26 = 12.
        cellWidth = viewWidth / 22;
        cellHeight = viewHeight / 26;
        // The grid is centred by splitting the pixels left over from rounding; with the numbers
        // above, gridOriginX = (240 - 220) >> 1 = 10 and gridOriginY = (320 - 312) >> 1 = 4.
        gridOriginX = (viewWidth - cellWidth * 22) >> 1;
        gridOriginY = (viewHeight - cellHeight * 26) >> 1;
        // A pause and tick count of -1 together with zero offsets mean no shake carries over into
        // the battle.
        MainCanvas5.shakeTicks = -1;
        MainCanvas5.shakePause = -1;
        MainCanvas5.shakeX = 0;
        MainCanvas5.shakeY = 0;
        // Matching "<pmg" messages are blanked in place instead of removed, so the loop index
        // stays valid while the queue is walked.
        for(int i = 0; i < MainCanvas5.messageQueue.size(); i++)
        {
            String s;
            if((s = (String)MainCanvas5.messageQueue.elementAt(i)).startsWith("<pmg"))
                MainCanvas5.messageQueue.setElementAt("", i);
        }
        units = new Vector();
        pendingActions = new Vector();
        effects = new Vector();
        // -1 means no target selection is active; getSpriteIndex, translateIds and draw all test
        // for selectedAction >= 0.
        selectedAction = -1;
        autoImage = MainCanvas5.loadImage("auto");
        bloodImage = MainCanvas5.loadImage("blood");
        fmenuImage = MainCanvas5.loadImage("fmenu");
        // j-- after a removal re-checks the same index, because removeElementAt shifts the next
        // dialog into it; without it, adjacent dialogs would be skipped.
        for(int j = 0; j < MainCanvas5.world.dialogs.size(); j++)
            if(!MainCanvas5.world.dialogs.elementAt(j).equals(MainCanvas5.world.currentDialog))
                MainCanvas5.world.dialogs.removeElementAt(j--);

        // The dialog is closed and input unlocked so the battle receives keys right away.
        MainCanvas5.world.dialogOpen = false;
        MainCanvas5.inputLocked = false;
    }


/**
 * Handles one key code despite its name and always returns -1000. Digit keys 1, 3, 7 and 9 have
 * fixed jobs. Otherwise the key either moves and confirms the five-slot menu while menuCursor >=
 * 0, or cycles and confirms a target while selectedAction >= 0. In both cases auto battle, as it
 * was before a key-9 toggle, blocks the key.
 */
public final int getSpriteIndex(int i)
{
    // -1000 is passed through unchanged, so callers can feed it as an empty key.
    if(i == -1000)
    {
        return -1000;
    }
    // Key code 42 ('*') cycles cursorFrame through 0, 1, 2 and back to 0.
    if(i == 42)
    {
        cursorFrame = (byte)((cursorFrame + 1) % 3);
        return -1000;
    }
    // j is the digit for key codes '0'..'9'. Soft-key codes such as -6 give values like -54, which
    // match none of 1, 3, 7 or 9.
    int j = i - 48;
    // k is compared with 1, 2, 5, 6 and 8, which are the MIDP Canvas game-action values UP, LEFT,
    // RIGHT, DOWN and FIRE.
    int k = MainCanvas5.toGameAction(i);
    // The auto flag is captured before key 9 can flip it, so the menu and target branches see the
    // value that held when the key arrived.
    boolean flag = MainCanvas5.readyFlag;
    // Digits 1 and 3 skip all menu logic and are forwarded at the bottom with an extra 'f'.
    if(j != 1 && j != 3)
    {
        // Digit 7 is forwarded as control character 034 followed by "7".
        if(j == 7)
        {
            MainCanvas5.dispatchMessage("" + '\034' + String.valueOf(j));
        }
        else
        if(j == 9)
        {
            // Key 9 sends "f9" and flips the auto flag locally at once, then logs a line whose
            // wording depends on the new value.
            MainCanvas5.dispatchMessage("f9");
            MainCanvas5.readyFlag = !MainCanvas5.readyFlag;

            MainCanvas5.world.addLine("<msg>\u6B63\u5728" + (MainCanvas5.readyFlag ? "\u6253\u5F00" : "\u5173\u95ED") + "\u81EA\u52A8\u6218\u6597\uFF0C\u8BF7\u7B49\u5F85");

            // Turning auto off also hides the menu; it comes back through "<r>fight", "<r>fmenu"
            // or the next round transition in draw.
            if(!MainCanvas5.readyFlag)
            {
                menuCursor = -1;

                fightMenuOpen = false;
            }
        } else
        if(menuCursor >= 0 && !flag)
        {
            // LEFT moves one slot back and wraps from 0 to 4. When cursorSkipsPets is set, slot 2
            // jumps straight to 0, so slot 1 is never reached; for example, cursor 2 goes to 0,
            // and cursor 0 goes to -1 and then wraps to 4.
            if(k == 2)
            {
                if(cursorSkipsPets && menuCursor == 2)
                    menuCursor -= 2;
                else
                    menuCursor--;
                if(menuCursor < 0)
                    menuCursor = 4;
            } else
            if(k == 5)
            {
                // RIGHT mirrors LEFT: with cursorSkipsPets set, 0 jumps to 2, and 4 goes to 5 and
                // wraps to 0.
                if(cursorSkipsPets && menuCursor == 0)
                    menuCursor += 2;
                else
                    menuCursor++;
                if(menuCursor > 4)
                    menuCursor = 0;
            } else
            if(k == 8 || i == -6)
            {
                // Neither flag is set, so this is the player's own choice phase. Slot 0 starts
                // attack targeting, slots 1 and 2 open skill or item menus, and slots 3 and 4 send
                // a command and hand over to advanceTurn.
                if(!playerControlled && !awaitingChoice)
                {
                    if(menuCursor == 0)
                    {
                        // Selection code 2 makes matchesTarget accept side-1 units that are not
                        // summoned; the search starts after index 0 and wraps, so index 0 is
                        // checked last.
                        selectedAction = 2;
                        fightMenuOpen = true;
                        targetIndex = 0;
                        actionPrefix = "attack ";
                        selectNextTarget(selectedAction, true);
                        menuCursor = -1;
                    } else
                    if(menuCursor == 2)
                    {
                        // With no item name from "<r>item", a local notice is logged instead of
                        // opening a menu.
                        if(itemName == null)
                            MainCanvas5.world.addLine("<pmg(g:z)>\u4F60\u67E5\u770B\u4E86\u884C\u56CA\uFF0C\u5374\u53D1\u73B0\u91CC\u9762\u6CA1\u6709\u4EC0\u4E48\u597D\u7528\u7684\u4E1C\u897F\u3002");
                        else
                            MainCanvas5.world.openMenu(itemName, true);
                        menuCursor = -1;
                    } else
                    if(menuCursor == 1)
                    {
                        // The skill name may be remapped through sessionValues, keyed by the name
                        // and the current frameCount; when that lookup gives null, the raw name is
                        // opened.
                        if(skillName == null)
                            MainCanvas5.world.addLine("<pmg(g:z)>\u4F60\u5F53\u524D\u6CA1\u6709\u53EF\u7528\u7684\u6218\u6597\u6280\u80FD\u3002");
                        else if(MainCanvas5.sessionValues.get(skillName, MainCanvas5.frameCount) != null)
                            MainCanvas5.world.openMenu((String)MainCanvas5.sessionValues.get(skillName, MainCanvas5.frameCount), true);
                        else
                            MainCanvas5.world.openMenu(skillName, true);
                        menuCursor = -1;
                    } else
                    if(menuCursor == 4)
                    {
                        // Slots 4 and 3 leave menuCursor alone here; advanceTurn decides whether
                        // the menu reopens at slot 0 for the pet phase or stays as it is.
                        MainCanvas5.dispatchMessage("escape");

                        advanceTurn();
                    } else
                    if(menuCursor == 3)
                    {
                        MainCanvas5.dispatchMessage("recovery");

                        advanceTurn();
                    }
                } else
                if(petCount > 0)
                {
                    // The pet phase runs only when petCount > 0 and sends pet commands ("peta ",
                    // "pete", "petr"). Every slot, including 0 and 1, ends with the menu hidden at
                    // the shared reset below.
                    if(menuCursor == 0)
                    {
                        selectedAction = 2;
                        fightMenuOpen = true;
                        targetIndex = 0;
                        actionPrefix = "peta ";
                        selectNextTarget(selectedAction, true);
                    } else
                    if(menuCursor == 2)
                    {
                        if(itemName == null)
                            MainCanvas5.world.addLine("<pmg(g:z)>\u4F60\u67E5\u770B\u4E86\u884C\u56CA\uFF0C\u5374\u53D1\u73B0\u91CC\u9762\u6CA1\u6709\u4EC0\u4E48\u597D\u7528\u7684\u4E1C\u897F\u3002");
                        else
                        if(MainCanvas5.sessionValues.get(itemName, MainCanvas5.frameCount) != null)
                            MainCanvas5.world.openMenu((String)MainCanvas5.sessionValues.get(itemName, MainCanvas5.frameCount), true);
                        else
                            MainCanvas5.world.openMenu(itemName, true);
                        menuCursor = -1;
                    } else
                    if(menuCursor == 1)
                    {
                        if(petSkillName == null)
                            MainCanvas5.world.addLine("<pmg(g:z)>\u4F60\u7684\u5BA0\u7269\u8FD8\u6CA1\u6709\u5B66\u4F1A\u4EFB\u4F55\u6280\u80FD\u3002");
                        else
                        if(MainCanvas5.sessionValues.get(petSkillName, MainCanvas5.frameCount) != null)
                            MainCanvas5.world.openMenu((String)MainCanvas5.sessionValues.get(petSkillName, MainCanvas5.frameCount), true);
                        else
                            MainCanvas5.world.openMenu(petSkillName, true);
                    } else
                    if(menuCursor == 4)
                    {
                        MainCanvas5.dispatchMessage("pete");
                        advanceTurn();
                        menuCursor = -1;
                    } else
                    if(menuCursor == 3)
                    {
                        MainCanvas5.dispatchMessage("petr");
                        advanceTurn();
                    }
                    // Runs after every pet slot, so pet slot 0 also hides the menu while its
                    // target selection stays active.
                    menuCursor = -1;
                }
                // Records the "<r>fmenu" command on each confirm. The cancel branch further down
                // re-queues MainCanvas5.commandStack.peek(), and handleCommand answers "<r>fmenu"
                // by reopening the menu.
                MainCanvas5.pushCommandState("<r>fmenu", 'a');
            }
        } else
        if(selectedAction >= 0 && !flag)
        {
            // FIRE or the left soft key sends actionPrefix plus the highlighted unit's id, for
            // example "attack 12", then ends targeting and empties commandStack.
            if(k == 8 || i == -6)
            {
                Actor r = (Actor)units.elementAt(targetIndex);
                MainCanvas5.dispatchMessage("" + actionPrefix + r.id);

                clearSelection();
                fightMenuOpen = false;
                MainCanvas5.commandStack.removeAllElements();
                // advanceTurn runs only in the own-choice phase; when playerControlled is set,
                // targeting just ends.
                if(!playerControlled)
                {
                    advanceTurn();
                }
            } else
            if(k == 1)
                selectNextTarget(selectedAction, false);
            else
            if(k == 6)
                selectNextTarget(selectedAction, true);
            else
            if(i == -7)
            {
                // The right soft key (-7) cancels targeting, re-queues the top saved command and
                // puts the cursor back on slot 0.
                fightMenuOpen = false;
                clearSelection();

                MainCanvas5.messageQueue.addElement(MainCanvas5.commandStack.peek());
                actionPrefix = "";
                menuCursor = 0;
            }
        }
    } else
    {
        // Digits 1 and 3 go out as control character 034, then 'f', then the digit.
        MainCanvas5.dispatchMessage("" + '\034' + 'f' + String.valueOf(j));
    }
    return -1000;
}

/**
 * Maps pointer input to key actions and returns null on every path. A non-null allowedIds is a
 * press; it is tested in fixed order against the soft buttons, the menu slots, the units, the auto
 * banner and finally the keypad, and the first hit wins. A null allowedIds with a remembered
 * pointer position checks for a long press on a menu slot.
 */
public final int[] translateIds(int[] allowedIds)
{
    if(allowedIds != null)
    {
        // Soft-button hits are replayed as key codes -6 and -7, so touch and keys share the same
        // logic in getSpriteIndex.
        if(MainCanvas5.isLeftButtonHit(allowedIds))
        {
            getSpriteIndex(-6);

            return null;
        }
        if(MainCanvas5.isRightButtonHit(allowedIds))
        {
            getSpriteIndex(-7);

            return null;
        }
        if(menuCursor != -1)
        {
            // The menu hit row holds five 34-pixel squares starting at viewWidth/2 - 83, at three
            // quarters of the screen height; for 240 by 320 the squares start at x = 37, 71, 105,
            // 139 and 173, with y = 240.
            int k = viewWidth / 2 - 86 + 3;
            int k1 = (MainCanvas5.screenHeight * 3) / 4;
            for(int k2 = 0; k2 < 5; k2++)
                if(MainCanvas5.isInsideRect(allowedIds, k + k2 * 34, k1, 34, 34))
                {
                    // The first tap on a slot moves the cursor there; a second tap on the slot
                    // already under the cursor confirms it.
                    if(menuCursor != k2)
                        menuCursor = (byte)k2;
                    else
                        getSpriteIndex(-6);

                    return null;
                }

        }
        if(selectedAction >= 0 && !MainCanvas5.readyFlag)
        {
            // the sprite lookup carries over from one unit to the next
            SpriteSequence v = null;
            for(int l = 0; l < units.size(); l++)
            {
                // 10000 is a code that can never equal selectedAction, so a tapped unit that fits
                // none of the cases below is ignored.
                int l2 = 10000;
                Actor j1 = (Actor)units.elementAt(l);
                if(j1.spriteId != -1)
                    v = Actor.getSprite(j1.spriteId);
                if(v == null)
                    v = Actor.getSprite(54);
                // The hit box is 40 pixels wide, centred on homeX + 8, and reaches sprite-height
                // pixels up from homeY; sprite 54 is the fallback when no sprite has been found
                // yet.
                if(!MainCanvas5.isInsideRect(allowedIds, (j1.homeX + 8) - 20, j1.homeY - v.height, 40, v.height))
                    continue;
                // A tapped unit is given a selection code: 1 for a side-0 non-summoned unit, 2 for
                // a side-1 non-summoned unit, 6 for the owner id, 7 for a side-0 summoned unit.
                // The side checks come first, so a non-summoned owner gets 1 or 2, and a tap
                // selects only for actions 1, 2, 6 or 7.
                if(j1.side == 0 && !j1.summoned)
                    l2 = 1;
                else
                if(j1.side == 1 && !j1.summoned)
                    l2 = 2;
                else
                if(j1.id == ownerId)
                    l2 = 6;
                else
                if(j1.side == 0 && j1.summoned)
                    l2 = 7;
                if(l2 != selectedAction)
                    continue;
                // The first tap moves the highlight from the old targetIndex to this unit; a tap
                // on the unit already highlighted confirms it.
                if(targetIndex != l)
                {
                    ((Actor)units.elementAt(targetIndex)).selected = false;
                    targetIndex = (byte)l;
                    j1.selected = true;
                } else
                {
                    getSpriteIndex(-6);
                }
                return null;
            }

        }
        // During auto battle, a tap on the 104 by 13 area where draw places the auto image sends
        // key code 57 ('9'), which toggles auto off.
        if(MainCanvas5.readyFlag && MainCanvas5.isInsideRect(allowedIds, MainCanvas5.screenWidth / 2 - 52, MainCanvas5.fontHeight, 104, 13))
        {
            getSpriteIndex(57);
            return null;
        }
        // Anything not handled above is offered to the on-screen keypad handler.
        if(MainCanvas5.handleKeypadTouch(this))
            return null;
    } else
    if(MainCanvas5.lastPointerPos != null && menuCursor != -1)
    {
        // Uses the same slot geometry as the press case.
        int i = viewWidth / 2 - 86 + 3;
        int i1 = (MainCanvas5.screenHeight * 3) / 4;
        // Holding on a slot for more than 7 ticks confirms it. The stored position is then cleared
        // so one hold confirms only once.
        for(int l1 = 0; l1 < 5; l1++)
            if(MainCanvas5.isInsideRect(MainCanvas5.lastPointerPos, i + l1 * 34, i1, 34, 34) && MainCanvas5.holdTicks > 7)
            {
                getSpriteIndex(-6);

                MainCanvas5.lastPointerPos = null;
                return null;
            }

    }
    return null;
}


/**
 * Processes the queued commands in place and returns 0 once the queue has been walked. A result of
 * 0 leaves the entry and moves on, a positive result removes it and re-reads the same index, and a
 * negative result ends the pass at once. Entries that are arrays are skipped untouched. For
 * example, with ["<r>fight", "x", "<r>walk"]: fight is removed, "x" is kept at index 0, walk
 * returns -2, and summarize returns -2 with walk still queued.
 */
public final byte summarize(Vector vector)
   {
      int i = 0;
      while(i < vector.size())
      {
         Object obj1 = vector.elementAt(i);
         byte byte1 = 0;
         if(!obj1.getClass().isArray())
            byte1 = handleCommand((String)obj1);
         if(byte1 != 0)
         {
            // -2 means the scene was switched; the command stays queued for it
            if(vector.size() > i && byte1 != -2)
               vector.removeElementAt(i);
            if(byte1 < 0)
               return byte1;
         } else
         {
            i++;
         }
      }
      return 0;
   }

/**
 * Draws one frame and also advances battle state: the round-transition timer, pending actions,
 * effects, hit timers, speech-bubble lifetimes and the choice countdown all move forward here, so
 * frame rate sets game speed.
 */
public final void draw(Graphics g)
{
    g.setColor(0);
    g.fillRect(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
    // transitionFrames is set to 6 when a round ends. It counts down only while auto is off, and
    // on reaching 0 it reopens the menu with a fresh 25 countdown; setting it to -1 keeps this
    // from firing again.
    if(transitionFrames > 0 && !MainCanvas5.readyFlag)
    {
        transitionFrames--;
        if(transitionFrames == 0)
        {
            menuCursor = 0;

            countdown = 25;

            fightMenuOpen = true;

            transitionFrames = -1;
        }
    }
    g.setClip(0, 0, viewWidth, viewHeight);
    g.drawImage(background, 0, 0, 20);

    int i = pendingActions.size();
    g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
    // Every unit is made visible again before actions play, because playAnimationStep hides a unit
    // for the frame while it draws that unit's own action cycle.
    for(int j = 0; j < units.size(); j++)
    {
        Actor person;
        (person = (Actor)units.elementAt(j)).visible = true;
    }

    // Results are collected first and finished actions removed afterwards, from the end backwards,
    // so removal never shifts an action that has not played yet this frame; any nonzero result
    // means the action is finished.
    byte abyte0[] = new byte[i];
    for(int k = 0; k < i; k++)
    {
        abyte0[k] = playAction(g, (MessageParser10)pendingActions.elementAt(k));
    }

    for(int l = i - 1; l >= 0; l--)
        if(abyte0[l] != 0)
            pendingActions.removeElementAt(l);

    // Units are drawn after the actions so that positions moved by actions this frame are used,
    // and units hidden by an action cycle are skipped.
    drawUnits(g, units);

    int i1 = effects.size();
    // Effects are animated from last to first, so removing a finished one does not shift those
    // still to be visited.
    for(int i2 = i1 - 1; i2 >= 0; i2--)
    {
        FlyingText2 flyingtext;
        if((flyingtext = (FlyingText2)effects.elementAt(i2)).animate(g, MainCanvas5.frameCount))
            effects.removeElementAt(i2);
    }

    for(int j2 = 0; j2 < units.size(); j2++)
    {
        Actor person;
        // hitTimer is set to 15 by addSpeechBubble; pendingDamage is cleared only once that timer
        // has run out.
        int i3 = (person = (Actor)units.elementAt(j2)).x - 8;
        int j3 = person.y;
        if(person.hitTimer > 0)
        {
            person.hitTimer--;
        } else
        {
            person.pendingDamage = 0;

        }
        // HP and MP bars are drawn only while the fight menu is open. Each bar is (value + 4) / 5
        // pixels wide, which rounds up: hp 100 gives 20 pixels and hp 37 gives 8.
        if(fightMenuOpen)
        {
            if(bloodImage == null)
                bloodImage = MainCanvas5.loadImage("blood");

            g.setClip(i3 - 1, j3, 22, 7);
            g.drawImage(bloodImage, i3 - 1, j3, 20);
            // A unit with direction 1 fills the bar from the left edge; otherwise it fills from
            // the right, starting at i3 + 20 - width.
            if(person.direction == 1)
                g.setClip(i3 + 1, j3 + 1, (person.hp + 4) / 5, 2);
            else
                g.setClip(i3 + (20 - (person.hp + 4) / 5), j3 + 1, (person.hp + 4) / 5, 2);
            g.drawImage(bloodImage, i3 - 22, j3, 20);
            g.setColor(255);
            if(person.direction == 1)
                g.setClip(i3 + 1, j3 + 4, (person.mp + 4) / 5, 2);
            else
                g.setClip(i3 + (20 - (person.mp + 4) / 5), j3 + 4, (person.mp + 4) / 5, 2);
            g.drawImage(bloodImage, i3 - 22, j3, 20);
        }
    }

    // The label of the slot under the cursor is drawn twice, black and then white one pixel up and
    // left, as a shadow. Anchor 17 is HCENTER | TOP.
    if(menuCursor >= 0)
    {
        int k2 = 0;
        // During the pet phase, the last entry of the label row is used, which is the second
        // variant for slots 0 and 1 and the only entry for the others.
        if(awaitingChoice)
            k2 = menuLabels[menuCursor].length - 1;
        g.setColor(0);
        g.drawString(menuLabels[menuCursor][k2], viewWidth >> 1, viewHeight / 4, 17);

        g.setColor(0xffffff);
        g.drawString(menuLabels[menuCursor][k2], (viewWidth >> 1) - 1, viewHeight / 4 - 1, 17);
    }

    for(int l2 = 0; l2 < units.size(); l2++)
    {
        Actor person;
        int j4 = (person = (Actor)units.elementAt(l2)).y - 16;
        // The bubble box is centred over the unit unless a position was pinned by "<r>emotion ...
        // n". It is then clamped between x = 5 and screenWidth - width - 9; for a 240-pixel screen
        // and a 100-pixel bubble, the largest x is 131.
        if(person.bubble != null && person.bubbleTicks > 0)
        {
            int k3 = person.bubble[0].width;
            int k4 = person.x - k3 / 2 + 8;
            if(person.bubbleX > -1)
            {
                k4 = person.bubbleX;
                j4 = person.bubbleY;
            }
            if(k4 < 5)
                k4 = 5;
            if(k4 > MainCanvas5.screenWidth - k3 - 9)
                k4 = MainCanvas5.screenWidth - k3 - 9;
            person.bubbleTicks--;

            g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
            int l4;
            // A one-line bubble takes its item's height; a two-line bubble reserves two font
            // heights plus 4 pixels each.
            if(person.bubble[1] == null)
                l4 = person.bubble[0].itemHeight;
            else
                l4 = 2 * (MainCanvas5.fontHeight + 4);

            g.setColor(0xffffff);
            g.fillRoundRect(k4 - 4, ((j4 - person.spriteHeight) - 0 - l4) - 4, k3 + 8, l4 + 4, 8, 8);
            g.setColor(0);
            g.drawRoundRect(k4 - 4, ((j4 - person.spriteHeight) - 0 - l4) - 4, k3 + 8, l4 + 4, 8, 8);
            int i5 = 0;
            for(int l3 = 0; l3 < 2; l3++)
            {
                if(person.bubble[l3] == null)
                    break;
                person.bubble[l3].draw(g, 0xffffff, k4, ((j4 - person.spriteHeight) - 0 - l4) + i5, false);
                i5 += person.bubble[l3].itemHeight;
            }

            int k5;
            // The tail image points at the unit but is kept at least 20 pixels inside each side
            // edge of the bubble.
            if((k5 = person.x + 8) < k4 + 20)
                k5 = k4 + 20;
            else
            if(k5 > (k4 + k3) - 20)
                k5 = (k4 + k3) - 20;
            if(saImage == null)
                saImage = MainCanvas5.loadImage("sa");
            g.drawImage(saImage, k5, (j4 - person.spriteHeight) - 0, 17);
            continue;
        }
        // Reached only when the bubble is missing or its ticks have run out, so an expired bubble
        // is dropped here.
        person.bubble = null;

        // A unit with an effect id (set to 2 by "<r>effect") gets its overlay drawn above its
        // head.
        if(person.effectId >= 0)
            person.draw(g, person.x, j4 - person.spriteHeight);
    }

    // In auto mode only the banner is added, and the early return skips the countdown, the menu,
    // the prompts and the round title.
    if(MainCanvas5.readyFlag)
    {
        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        if(autoImage == null)
            autoImage = MainCanvas5.loadImage("auto");
        g.drawImage(autoImage, MainCanvas5.screenWidth / 2 - 52, MainCanvas5.fontHeight, 20);
        return;
    }
    if(countdown >= 0)
    {
        // The icon cycles through indices 36 to 39 with the frame count, next to the countdown
        // number.
        MainCanvas5.instance.drawIcon(g, viewWidth / 2 - 17, viewHeight - 16, 36 + MainCanvas5.frameCount % 4);

        MainCanvas5.instance.drawNumberText(g, viewWidth / 2, viewHeight - 13, String.valueOf(countdown), 0, -1);
        // The countdown drops once every 10 frames, so starting from 25 it takes 26 steps to go
        // below 0, which then ends any target selection.
        if(MainCanvas5.frameCount % 10 == 0)
            countdown--;
        if(countdown < 0)
            clearSelection();
    }
    // The menu panel shows with a single left label; the extra prompt line appears only during a
    // pet phase when the player has pets.
    if(menuCursor >= 0 && menuCursor <= 4)
    {
        drawUnitPanel(g, viewWidth / 2 - 80, (MainCanvas5.screenHeight * 3) / 4, menuCursor);

        MainCanvas5.instance.drawBottomBar(g, "\u786E\u5B9A", null, false);
        if(petCount > 0 && (playerControlled || awaitingChoice))
            MainCanvas5.drawTextLine(g, 0, 0, "\u9009\u62E9\u5BA0\u7269\u7684\u52A8\u4F5C", 0xffffff, 20);
    }
    if(selectedAction >= 0)
    {
        MainCanvas5.instance.drawBottomBar(g, "\u786E\u5B9A", "\u8FD4\u56DE", false);
    }
    // Codes 2 and 11 (the side-1 target sets) also show a prompt line at the top.
    if(selectedAction == 2 || selectedAction == 11)
    {
        MainCanvas5.drawTextLine(g, 0, 0, "\u8BF7\u9009\u62E9\u76EE\u6807", 0xffffff, 20);
    }
    // The round title is centred by measuring the built string with the current font.
    MainCanvas5.drawTextLine(g, (MainCanvas5.screenWidth - MainCanvas5.font.stringWidth("\u7B2C" + roundNumber + "\u56DE\u5408")) / 2, 0, "\u7B2C" + roundNumber + "\u56DE\u5408", 0xffffff, 20);
}

/**
 * Draws the menu strip and highlights slot opt_code, using 32-pixel slot spacing and clipping to
 * pick regions out of the fmenu sheet.
 */
private final void drawUnitPanel(Graphics g, int baseX, int baseY, int opt_code){
    g.setClip(baseX, baseY, 160, 32);
    g.drawImage(MainCanvas5.getCachedImage("tou7"), baseX, baseY, 20);

    if(fmenuImage == null)
        fmenuImage = MainCanvas5.loadImage("fmenu");

    g.drawImage(fmenuImage, baseX - 40, baseY - 16, 20);
    g.setClip(0, 0, 240, 320);
    // The highlight frame is clipped to a 40 by 40 square around the chosen slot.
    g.setClip(baseX + opt_code * 32 - 3, baseY - 3, 40, 40);
    g.drawImage(fmenuImage, baseX + opt_code * 32 - 3, baseY - 16, 0);
    g.setClip(baseX + opt_code * 32 + 4, baseY - 16, 25, 13);
    // The sheet is shifted left by 25 * opt_code, so the 25 by 13 clip shows that slot's label;
    // for slot 2, the clip starts at baseX + 68 and the sheet is drawn at baseX + 18.
    g.drawImage(fmenuImage, (baseX + opt_code * 32 + 4) - 25 * opt_code, baseY - 16, 0);
    g.setClip(0, 0, viewWidth, viewHeight);
}

/**
 * Applies one server command chosen by its "<r>" prefix. It returns 1 when the command is
 * consumed, 0 when the command is not handled and stays queued, and -2 when it has replaced the
 * scene.
 */
private final byte handleCommand(String s)
{
    // An action closes the menu, stops the countdown and message timer, and queues a
    // MessageParser10 stamped with the current frame, so draw starts replaying it from this frame.
    if(s.startsWith("<r>act"))
    {
        fightMenuOpen = false;

        MainCanvas5.messageTimer = -1;

        menuCursor = -1;
        countdown = -1;
        MessageParser10 messageparser;
        (messageparser = new MessageParser10()).parse(s, MainCanvas5.frameCount);
        pendingActions.addElement(messageparser);
        if(selectedAction != -1)
            clearSelection();
        return 1;
    }
    if(s.equals("<r>fight"))
    {
        // "<r>fight" restarts the 25-step countdown, while "<r>fmenu" below only reopens the menu;
        // either way the menu stays closed during auto battle.
        countdown = 25;
        if(!MainCanvas5.readyFlag)
        {
            menuCursor = 0;
            fightMenuOpen = true;
        }
        return 1;
    }
    if(s.startsWith("<r>fmenu"))
    {
        if(!MainCanvas5.readyFlag)
        {
            menuCursor = 0;
            fightMenuOpen = true;
        }
        // Empties commandStack, so a later cancel has nothing stale to re-queue.
        MainCanvas5.commandStack.removeAllElements();
        return 1;
    }
    if(s.startsWith("<r>cnt"))
    {
        // Unlocks input and hides the toast.
        MainCanvas5.inputLocked = false;

        MainCanvas5.messageTimer = -1;
        MainCanvas5.instance.toast.active = false;
        return 1;
    }
    if(s.startsWith("<r>select"))
    {
        // Format is "<r>select" followed by a code, a comma and a command word; for
        // "<r>select2,magic", the code is 2 and actionPrefix becomes "magic ".
        selectedAction = Byte.parseByte(s.substring(9, s.indexOf(",")));
        // Code 8 acts on the unit at index 0 without any selection step, sends the command and
        // advances the turn at once.
        if(selectedAction == 8){
            actionPrefix = s.substring(11) + " ";
            fightMenuOpen = true;

            targetIndex = 0;
            Actor person = (Actor)units.elementAt(targetIndex);
            MainCanvas5.dispatchMessage("" + actionPrefix + person.id);
            clearSelection();
            fightMenuOpen = false;
            MainCanvas5.commandStack.removeAllElements();
            advanceTurn();
        } else{
            int i;
            if((i = s.indexOf(",")) == -1)
                actionPrefix = s.substring(11) + " ";
            else
                actionPrefix = s.substring(i + 1) + " ";

            fightMenuOpen = true;

            targetIndex = 0;
            // When no unit fits the code, the menu is shown again at slot 0 and a notice is queued
            // as a "<pmg>" message.
            if(selectNextTarget(selectedAction, true) == null)
            {
                menuCursor = 0;

                actionPrefix = null;

                MainCanvas5.messageQueue.addElement("<pmg>\u6CA1\u6709\u5408\u9002\u7684\u5BF9\u8C61");
            }
        }
        return 1;
    }
    if(s.startsWith("<r>step"))
    {
        int j;
        Actor j1;
        // The id follows the 8-character "<r>step " prefix. A non-summoned unit stands 16 pixels
        // from home: +16 for direction 1 and -16 for direction 0.
        if((j1 = findUnitById(j = Integer.parseInt(s.substring(8)))) != null && !j1.summoned)
            j1.x = j1.homeX + 16 * (j1.direction * 2 - 1);
        return 1;
    }
    if(s.startsWith("<r>lm"))
    {
        // Format "<r>lm id,hp,mp"; an unknown id still consumes the command.
        Tokenizer4.begin(s, 6, ",");
        Actor person;
        if((person = findUnitById(Integer.parseInt(Tokenizer4.nextToken()))) != null)
        {
            person.hp = Integer.parseInt(Tokenizer4.nextToken());
            person.mp = Integer.parseInt(Tokenizer4.nextToken());
        }
        return 1;
    }
    if(s.startsWith("<r>auto"))
    {
        // The character after "<r>auto " decides: '1' turns auto on and clears the menu and
        // selection; anything else turns it off.
        if(s.charAt(8) == '1')
        {
            MainCanvas5.readyFlag = true;

            MainCanvas5.world.addLine("<msg>\u5F00\u59CB\u81EA\u52A8\u6218\u6597");

            menuCursor = -1;
            selectedAction = -1;
            clearSelection();
        } else
        {
            MainCanvas5.readyFlag = false;

            MainCanvas5.world.addLine("<msg>\u81EA\u52A8\u6218\u6597\u5DF2\u7ECF\u5173\u95ED");
        }
        return 1;
    }
    if(s.startsWith("<r>walk") || s.startsWith("<r>follow"))
    {
        MainCanvas5.screen = new MapScene6();
        MapScene6.player = null;
        // The random phase for the toast is 2, 3 or 4. The garbage collection runs after the old
        // scene's references are dropped.
        MainCanvas5.instance.toast.startPhaseFlagged(Math.abs(MainCanvas5.random.nextInt() % 3) + 2, false);
        System.gc();

        return -2;
    }
    // Units are appended in arrival order, and targetIndex is an index into this order.
    if(s.startsWith("<r>person"))
    {
        units.addElement(parseUnit(s));
        return 1;
    }
    if(s.startsWith("<r>skill"))
    {
        // Anything shorter than "<r>skill" plus a space and one character clears the skill name;
        // "<r>item" and "<r>pets" apply the same rule at their own lengths.
        if(s.length() < 10)
            skillName = null;
        else
            skillName = s.substring(9);
        return 1;
    }
    if(s.startsWith("<r>item"))
    {
        if(s.length() < 9)
            itemName = null;
        else
            itemName = s.substring(8);
        return 1;
    }
    if(s.startsWith("<r>ownpet"))
    {
        // A single digit after "<r>ownpet " gives petCount in the range 0 to 9.
        petCount = s.charAt(9) - 48;
        return 1;
    }
    if(s.startsWith("<r>user"))
    {
        // '0' right after "<r>user" sets playerControlled. This branch then returns 0, so
        // summarize leaves the command queued and applies it again on each pass.
        playerControlled = s.charAt(7) == '0';
    } else
    {
        if(s.startsWith("<r>peti"))
        {
            if(s.length() >= 8)
            {
                String s1 = s.substring(7);
            }
            return 1;
        }
        if(s.startsWith("<r>pets"))
        {
            if(s.length() < 8)
                petSkillName = null;
            else
                petSkillName = s.substring(7);
            return 1;
        }
        // fightEnded stops the next round end ('9' action) from reopening the menu.
        if(s.startsWith("<r>endfight"))
        {
            fightEnded = true;
            return 1;
        }
        // Format "<r>quake pause,ticks", written straight into the canvas shake fields.
        if(s.startsWith("<r>quake"))
        {
            Tokenizer4.begin(s, 9, ",");

            MainCanvas5.shakePause = Integer.parseInt(Tokenizer4.nextToken());

            MainCanvas5.shakeTicks = Integer.parseInt(Tokenizer4.nextToken());
            return 1;
        }
        // Format "<r>dXYZ id,gridX,gridY[,baseFrame]". The home position is converted to pixels
        // through computePosition, and a base frame that fails to parse falls back to 6 for side 0
        // and 4 otherwise.
        if(s.startsWith("<r>dXYZ"))
        {
            Tokenizer4.begin(s, 8, ",");

            Actor person = findUnitById(Integer.parseInt(Tokenizer4.nextToken()));

            int k = Integer.parseInt(Tokenizer4.nextToken());

            int k1 = Integer.parseInt(Tokenizer4.nextToken());
            if(person != null)
            {
                person.homeX = computePosition(k, k1)[0];

                person.homeY = computePosition(k, k1)[1];
            }
            try
            {
                person.baseFrame = Integer.parseInt(Tokenizer4.nextToken());
            }
            catch(NumberFormatException numberformatexception)
            {
                person.baseFrame = person.side == 0 ? 6 : 4;
            }
            return 1;
        }
        if(s.startsWith("<r>emotion"))
        {
            Tokenizer4.begin(s, 11, ",");

            Actor l2;
            // An unknown id returns 0, so the emotion stays queued and is retried on later passes.
            if((l2 = findUnitById(Integer.parseInt(Tokenizer4.nextToken()))) == null)
                return 0;
            l2.bubbleTicks = Integer.parseInt(Tokenizer4.nextToken());

            l2.setEmotion(Tokenizer4.nextToken());

            // The flag "n" pins the bubble to where the unit stands now, so later movement does
            // not drag the bubble along.
            if("n".equals(Tokenizer4.nextToken()))
            {
                l2.bubbleX = (l2.x - l2.bubble[0].width / 2) + 8;

                l2.bubbleY = l2.y - 16;
            }
            return 1;
        }
        if(s.startsWith("<r>effect"))
        {
            Tokenizer4.begin(s, 10, ",");

            Actor l3 = findUnitById(Integer.parseInt(Tokenizer4.nextToken()));
            // effectId 2 makes draw overlay the effect above this unit.
            l3.effectId = 2;

            l3.effectParam = Integer.parseInt(Tokenizer4.nextToken());
            if(l3 == null)
                return 0;
            return 1;
        }
        // "1" makes LEFT and RIGHT skip slot 1 in the menu; any other value turns skipping off.
        if(s.startsWith("<r>shut"))
        {
            String s2;
            if((s2 = s.substring(7)).equals("1"))
                cursorSkipsPets = true;
            else
                cursorSkipsPets = false;
            return 1;
        }
    }
    return 0;
}

/**
 * Moves between choice phases after a command is sent. When playerControlled, the menu reopens at
 * slot 0 in the pet phase every time. Otherwise, ending the pet phase clears awaitingChoice and
 * leaves the menu as it is, and ending the player's phase opens the pet phase only if petCount >
 * 0.
 */
private final void advanceTurn()
   {
      if(playerControlled)
      {
         actionPrefix = null;
         menuCursor = 0;
         awaitingChoice = true;
         return;
      }
      if(awaitingChoice)
      {
         awaitingChoice = false;
         return;
      }
      if(petCount > 0)
      {
         actionPrefix = null;
         menuCursor = 0;
         awaitingChoice = true;
         return;
      } else
      {
         return;
      }
   }

/**
 * Builds a unit from "<r>person". Character 10 gives the side, character 12 the direction, and
 * from character 15 on there are comma fields: name, part count n, n part ids, id, hp, mp,
 * summoned flag, x and y. With n = 2, the id is field 4 (2 + n).
 */
private final static Actor parseUnit(String s)
{
    Actor person = new Actor();
    person.visible = true;

    // A part field that is empty or null stays 0.
    String as[] = Tokenizer4.split(s.substring(15), ",");
    String s2 = as[0];
    int i = Integer.parseInt(as[1]);
    person.parts = new int[i];
    for(int k = 0; k < i; k++){
        if(as[k + 2] != null && as[k + 2].length() > 0)
            person.parts[k] = Integer.parseInt(as[k + 2]);
    }
    int i1;
    // A first part above 12 drops the parts array, but it is still used as the sprite id; parts[0]
    // = 54 gives spriteId 54 with no parts.
    if((i1 = person.parts[0]) > 12)
        person.parts = null;
    person.spriteId = (short)i1;
    if(Actor.getSprite(person.spriteId) != null)
        person.spriteHeight = Actor.getSprite(person.spriteId).height;
    person.width = 32;
    person.id = (short)Integer.parseInt(as[2 + i]);
    person.hp = Integer.parseInt(as[3 + i]);
    person.mp = Integer.parseInt(as[4 + i]);
    person.summoned = "1".equals(as[5 + i]);

    // Only a nonzero y field marks the position as grid coordinates; without one, side, frame and
    // pixel position are left for "<r>dXYZ" to set.
    boolean flag = false;
    String xstr = as[6 + i], ystr = as[7 + i];
    // "0" and empty are treated as not given, so those coordinates keep their default.
    if(xstr != null && !"".equals(xstr) && !"0".equals(xstr))
        person.homeX = Integer.parseInt(xstr);
    if(ystr != null && !"".equals(ystr) && !"0".equals(ystr)){
        person.homeY = Integer.parseInt(ystr);
        flag = true;}


    person.setLabel(s2, 1000);
    // A leading ':' is dropped from the first name line.
    if(person.nameLines[0].startsWith(":"))
        person.nameLines[0] = person.nameLines[0].substring(1);
    person.direction = (byte)(s.charAt(12) - 48);

    if(flag){
        if(s.charAt(10) == '0')
            person.side = 0;
        else
            person.side = 1;
        // Direction 0 starts on frame 1 and any other direction on frame 3, and that frame also
        // becomes baseFrame for the 'r' action to return to.
        if(person.direction == 0)
            person.frame = 1;
        else
            person.frame = 3;
        person.baseFrame = person.frame;
        SpriteSequence p1;
        if((p1 = Actor.getSprite(person.spriteId)) != null)
            person.spriteHeight = p1.height;
        else
            person.spriteHeight = 40;
        // Converts the grid cell to a standing point: x is the cell centre + 16 - 8, and y is the
        // centre + (spriteHeight + 1) / 2. For example, with gridOriginX 10, cellWidth 10 and cell
        // 5, the centre is 65 and x is 73.
        person.x = computePosition(person.homeX, person.homeY)[0] + person.width / 2 - 8;
        person.y = computePosition(person.homeX, person.homeY)[1] + (person.spriteHeight + 1) / 2;
        // Home is overwritten with the pixel position, so later moves and returns use pixels.
        person.homeX = person.x;
        person.homeY = person.y;
    }
    return person;
}

/**
 * Draws each visible unit's name (unless checkedFlag is set), its sprite, and for the selected
 * unit a pointer icon and a coloured name.
 */
private final static void drawUnits(Graphics g, Vector vector)
{
    for(int i = 0; i < vector.size(); i++)
    {
        Actor person;
        int j = (person = (Actor)vector.elementAt(i)).x;
        int k = person.y;
        if(person.visible)
        {
            // The name is drawn before the sprite check, so units with no sprite still show their
            // names.
            if(!MainCanvas5.checkedFlag)
            {
                g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
                g.setColor(0);
                g.drawString(person.nameLines[0], j + 1, person.y - person.spriteHeight - MainCanvas5.fontHeight, 17);

                g.setColor(0xffffff);
                g.drawString(person.nameLines[0], j, person.y - person.spriteHeight - MainCanvas5.fontHeight - 1, 17);
            }
            SpriteSequence sprite1 = null;
            if(person.spriteId != -1)
                sprite1 = Actor.getSprite(person.spriteId);

            if(sprite1 == null)
                continue;
            // Summoned units are forced to frame 14 when their id is below 20 and to frame 13
            // otherwise.
            if(person.summoned){
                if(person.id < 20){
                    person.frame = 14;
                }
                else{
                    person.frame = 13;
                }
            }
            person.spriteHeight = sprite1.height;
            sprite1.draw(g, person.parts, j, k, person.frame, MainCanvas5.frameCount);
            // The pointer sits 20 pixels ahead of the unit on the side given by direction, at
            // mid-sprite height; icons 40 and 41 are swapped between side 0 and side 1 so the
            // pointer faces the unit.
            if(person.direction == 1)
                j += 20;
            else
                j -= 20;
            int l = k - person.spriteHeight / 2;
            if(person.selected)
            {
                l -= 2;
                if(person.side == 0)
                {
                    if(person.direction == 1)
                        MainCanvas5.instance.drawIcon(g, j + 10, l, 40);
                    else
                        MainCanvas5.instance.drawIcon(g, j + 10, l, 41);
                } else
                if(person.direction == 0)
                    MainCanvas5.instance.drawIcon(g, j, l, 41);
                else
                    MainCanvas5.instance.drawIcon(g, j, l, 40);
            }
            if(person.selected)
            {
                j = person.x;
                int i1 = (person.y - person.spriteHeight - MainCanvas5.fontHeight) - 10;
                MainCanvas5.drawTextLine(g, j + 1, i1 + 10, person.nameLines[0], 0, 17);
                MainCanvas5.drawTextLine(g, j, i1 + 9, person.nameLines[0], person.nameColors[0], 17);
            }
        }
    }

}

/**
 * Clears every highlight and then searches for the next unit that fits code i. Moving forward, it
 * checks from targetIndex + 1 to the end, then wraps from 0 up to targetIndex. Moving back, it
 * checks down to 0, then wraps from the end down to targetIndex. For example, with 4 units and
 * targetIndex 2 going forward, it checks 3, 0, 1, 2. The match is highlighted, stored and
 * returned.
 */
private final Actor selectNextTarget(int i, boolean flag)
   {
      Object obj = null;
      if(i == 8)
         return null;
      int k = units.size();
      Actor person;
      for(int j = 0; j < k; j++)
      {
         (person = (Actor)units.elementAt(j)).selected = false;
      }

      if(i == 8)
      {
         units.elementAt(targetIndex);
         int i1;
         if((i1 = targetIndex + 1) < k)
         {
            Actor person2 = (Actor)units.elementAt(i1);
            targetIndex = (byte)i1;
            person2.selected = true;
            return person2;
         }
         if(0 <= targetIndex)
         {
            Actor person3 = (Actor)units.elementAt(0);
            targetIndex = 0;
            person3.selected = true;
            return person3;
         }
      }
      if(flag)
      {
         int l;
         for(l = targetIndex + 1; l < k; l++)
         {
            Actor person4 = (Actor)units.elementAt(l);
            if(matchesTarget(i, person4))
            {
               targetIndex = (byte)l;
               person4.selected = true;
               return person4;
            }
         }

         for(l = 0; l <= targetIndex; l++)
         {
            Actor person5 = (Actor)units.elementAt(l);
            if(matchesTarget(i, person5))
            {
               targetIndex = (byte)l;
               person5.selected = true;
               return person5;
            }
         }

      } else
      {
         int i1;
         for(i1 = targetIndex - 1; i1 >= 0; i1--)
         {
            Actor person6 = (Actor)units.elementAt(i1);
            if(matchesTarget(i, person6))
            {
               targetIndex = (byte)i1;
               person6.selected = true;
               return person6;
            }
         }

         for(i1 = k - 1; i1 >= targetIndex; i1--)
         {
            Actor person7 = (Actor)units.elementAt(i1);
            if(matchesTarget(i, person7))
            {
               targetIndex = (byte)i1;
               person7.selected = true;
               return person7;
            }
         }

      }
      // Code 8 or no match returns null, and since all highlights were cleared first, nothing
      // stays selected.
      return null;
   }

/**
 * Maps a selection code to the units it may target; codes not listed match nothing.
 */
private final boolean matchesTarget(int i, Actor j1)
{
    switch(i)
    {
    // Code 5 matches any non-summoned unit on either side.
    case 5:
        if(!j1.summoned)
            return true;
        break;

    // Codes 1 and 3 match non-summoned side-0 units; codes 2 and 4 below match non-summoned side-1
    // units.
    case 1:
    case 3:
        if(j1.side == 0 && !j1.summoned)
            return true;
        break;

    case 2:
    case 4:
        if(j1.side == 1 && !j1.summoned)
            return true;
        break;

    // Code 6 matches only the unit whose id equals ownerId, while code 0 below matches id ownerId
    // + 3.
    case 6:
        if(j1.id == ownerId)
            return true;
        break;

    // Codes 7 and 9 match summoned units of side 0 and side 1, codes 10 and 11 match a whole side,
    // and code 12 matches every unit.
    case 7:
        if(j1.side == 0 && j1.summoned)
            return true;
        break;

    case 9:
        if(j1.side == 1 && j1.summoned)
            return true;
        break;

    case 10:
        if(j1.side == 0)
            return true;
        break;

    case 11:
        if(j1.side == 1)
            return true;
        break;

    case 12:
        return true;

    case 0:
        if(j1.id == ownerId + 3)
            return true;
        break;

    default:
        break;
    }
    return false;
}


/**
 * Plays one frame of a timed action and returns 0 while it should be kept, or a nonzero value once
 * it is finished (2 for a round end). Nothing happens before the action's timestamp frame; after
 * that, l counts frames since the start, and each type letter picks a behaviour.
 */
private final byte playAction(Graphics g, MessageParser10 messageparser)
{
    if(MainCanvas5.frameCount >= messageparser.timestamp)
    {
        int l = MainCanvas5.frameCount - messageparser.timestamp;
        // Type '0': the unit lunges 8 pixels a frame for 2 frames (x decreases for direction 1),
        // and from frame 4 on it stands 16 pixels off home. Its texts are spawned once, and an
        // animation cycle, if given, decides when the action ends.
        if(messageparser.type == '0')
        {
            byte byte0 = 2;

            Actor p = findUnitById(messageparser.value);
            if(l < byte0)
            {
                if(p.direction == 1)
                    p.x -= 8;
                else
                    p.x += 8;
            }
            if(messageparser.text != null)
                addSpeechBubble(p, messageparser);
            if(messageparser.icon != null)
                addDamageText(p, messageparser);
            if(messageparser.tag != null)
                addStatusImage(p, messageparser);
            if(l >= byte0 * 2)
            {
                p.x = p.homeX + ((p.direction * 2) - 1) * 16;

                p.y = p.homeY;
            }
            if(messageparser.minValue != -1)
            {
                if(playAnimationStep(g, messageparser, p.x, p.y, p.x, p.y, messageparser.timestamp, MainCanvas5.frameCount) > 0)
                    return 1;
            } else
            if(l >= byte0)
                return 1;

        } else
        if(messageparser.type == '1'){
            // Type '1': for l = 0 to 3 the unit closes a quarter of the remaining gap to the
            // target each frame (100 pixels become moves of 25, 18, 14 and 10). It then stands 4
            // pixels in front of the target, and after frame 4 it returns to 16 pixels off its
            // home, +16 for side 0.
            byte byte1 = 2;

            Actor person = findUnitById(messageparser.value);
            Actor person1 = findUnitById(messageparser.count);
            if(l < 2 * byte1)
            {
                person.x += (person1.x - person.x) / 4;
                person.y += (person1.y - person.y) / 4;
            } else
            {
                if(person.side == 0)
                    person.x = person1.x - 4;
                else
                    person.x = person1.x + 4;
                person.y = person1.y;
            }
            if(messageparser.tag != null)
                addSideImage(person, messageparser);
            if(l > 2 * byte1)
            {
                person.x = person.homeX + ((person.side * -2) + 1) * 16;

                person.y = person.homeY;
                return 1;
            }
        }
        else if(messageparser.type == '2')
        {
            Actor person2 = findUnitById(messageparser.value);
            if(messageparser.tag != null)
                addStatusImage(person2, messageparser);

            // Type '2' plays in place; its speech bubble waits until more than 2 frames have
            // passed.
            if(l > 2 && messageparser.text != null)
                addSpeechBubble(person2, messageparser);


            if(messageparser.icon != null)
                addDamageText(person2, messageparser);
            if(playAnimationStep(g, messageparser, person2.x, person2.y, person2.x, person2.y, messageparser.timestamp, MainCanvas5.frameCount) > 0)
                return 1;
        } else
        if(messageparser.type == '3')
        {
            Actor j1;
            int k1 = (j1 = findUnitById(messageparser.value)).x;
            int l1 = j1.y;
            int l2;
            int i3;
            // Type '3' sends an animation from the unit to a destination. A count of -1 or 0 aims
            // at x = 32 or viewWidth - 32, depending on side, at mid-height; any other count aims
            // at the unit with that id.
            if(messageparser.count == -1)
            {
                if(j1.side == 0)
                    l2 = 32;
                else
                    l2 = viewWidth - 32;
                i3 = l1 = viewHeight / 2;
            } else
            if(messageparser.count == 0)
            {
                if(j1.side == 0)
                    l2 = viewWidth - 32;
                else
                    l2 = 32;
                i3 = l1 = viewHeight / 2;
            } else
            {
                Actor p1 = findUnitById(messageparser.count);
                l2 = p1.x;
                i3 = p1.y;
            }
            if(messageparser.tag != null)
                addSideImage(j1, messageparser);
            if(playAnimationStep(g, messageparser, k1, l1, l2, i3, messageparser.timestamp, MainCanvas5.frameCount) > 0)
                return 1;
        } else
        if(messageparser.type == '4')
        {
            // Types '4' and '5' set and clear the summoned flag; '5' also restores the standing
            // frame, 1 or 3, from direction.
            Actor j2;
            (j2 = findUnitById(messageparser.value)).summoned = true;
            return 1;
        } else
        if(messageparser.type == '5')
        {
            Actor person3;
            (person3 = findUnitById(messageparser.value)).summoned = false;

            if(person3.direction == 0)
                person3.frame = 1;
            else
                person3.frame = 3;
            return 1;
        } else
        if(messageparser.type == '6')
        {
            Actor person1;
            if((person1 = findUnitById(messageparser.value)) != null)
            {
                // Type '6' puts the unit 16 pixels from home, with the sign taken from side.
                person1.x = person1.homeX + 16 * (person1.side * 2 - 1);
            }
            return 1;
        } else
        if(messageparser.type == '7')
        {
            addCenterBanner(messageparser);
            messageparser.tag = null;
            return 1;
        } else
        if(messageparser.type == '8')
        {
            // Type '8' puts its tag back on the message queue; the tag is nulled after use.
            MainCanvas5.messageQueue.addElement(messageparser.tag);
            messageparser.tag = null;
            return 1;
        } else
        if(messageparser.type == '9')
        {
            Actor j3;
            // Type '9' ends a round: it moves every unit home and, unless the fight has ended,
            // schedules the menu to reopen after 6 frames. Its result of 2 is what summarize-free
            // code in draw treats as finished like any nonzero value.
            roundNumber++;

            for(int j2 = 0; j2 < units.size(); j2++)
            {
                j3 = (Actor)units.elementAt(j2);

                j3.x = j3.homeX;
                j3.y = j3.homeY;
            }

            if(!fightEnded)
            {
                transitionFrames = 6;
                fightMenuOpen = true;
            }
            MainCanvas5.dispatchMessage("eft ");
            return 2;
        } else
        if(messageparser.type == 'a')
        {
            // Type 'a' tiles the screen with delay-sized cells and plays the animation in each
            // one; with a 240 by 320 screen and a delay of 48, that is 5 columns and 6 rows,
            // centred by the leftover pixels.
            int j1 = messageparser.delay;

            int k3 = MainCanvas5.screenWidth / j1;
            int l3 = MainCanvas5.screenHeight / j1;
            int l4 = (MainCanvas5.screenWidth - k3 * j1) >> 1;
            int i6 = (MainCanvas5.screenHeight - l3 * j1) >> 1;
            int i5 = 0;
            for(int j5 = 0; j5 < k3; j5++)
            {
                for(int l5 = 0; l5 < l3; l5++)
                    i5 |= playAnimationStep(g, messageparser, l4 + j5 * j1, i6 + l5 * j1 + j1, l4 + j5 * j1, i6 + l5 * j1 + j1, messageparser.timestamp, MainCanvas5.frameCount);
            }

            if(i5 > 0)
                return 1;
        } else
        if(messageparser.type == 'b')
        {
            // Type 'b' converts its grid position to pixels on its first frame and stores the
            // result, so later frames reuse pixel coordinates.
            if(MainCanvas5.frameCount == messageparser.timestamp)
            {
                int k4 = computePosition(messageparser.offsetX, messageparser.offsetY)[0];
                int j1 = computePosition(messageparser.offsetX, messageparser.offsetY)[1];
                messageparser.offsetX = k4;

                messageparser.offsetY = j1;
            }
            if(playAnimationStep(g, messageparser, messageparser.offsetX, messageparser.offsetY, messageparser.offsetX, messageparser.offsetY, messageparser.timestamp, MainCanvas5.frameCount) > 0)
                return 1;
        } else
        if(messageparser.type == 'c')
        {
            return 1;
        } else
        if(messageparser.type == 's')
        {
            // Type 's' places a centred text effect at the grid position and finishes at once.
            int k6 = computePosition(messageparser.offsetX, messageparser.offsetY)[0];
            int i6 = computePosition(messageparser.offsetX, messageparser.offsetY)[1];
            addTextAt(messageparser, k6, i6);
            return 1;
        } else
        if(messageparser.type == 'z')
        {
            findUnitById(messageparser.value);

            int i1;
            if((i1 = messageparser.tag.indexOf("\036")) > 0)
            {
                messageparser.tag.substring(0, i1);
                Integer.parseInt(messageparser.tag.substring(i1 + 1), 16);
            }
            return 1;
        } else
        if(messageparser.type == 'x')
        {
            Actor person4 = findUnitById(messageparser.value);
            // Type 'x' walks a unit to a grid cell over `repeat` frames.
            int ai[] = computePosition(messageparser.offsetX, messageparser.offsetY);

            SpriteSequence sp;
            if((sp = Actor.getSprite(person4.spriteId)) != null)
                person4.spriteHeight = sp.height;
            else
            {
                person4.width = 0;
                person4.spriteHeight = 0;
            }
            ai[0] = (ai[0] + person4.width / 2) - 8;
            ai[1] = ai[1] + (person4.spriteHeight + 1) / 2;
            // The per-frame step is fixed on the first frame using integer division. For a
            // distance of 50 over 4 frames, the unit steps 12 a frame to 48 and then snaps to 50
            // when the time is up.
            if(messageparser.timestamp == MainCanvas5.frameCount)
            {
                person4.stepX = (ai[0] - person4.x) / messageparser.repeat;

                person4.stepY = (ai[1] - person4.y) / messageparser.repeat;
            }
            // A lowercase letter picks a walking frame ('l' gives 2, 'r', 'u' and 'd' give 4) only
            // if the sprite exists; otherwise the direction text is parsed as the frame number
            // itself.
            if(messageparser.direction.charAt(0) >= 'a' && messageparser.direction.charAt(0) <= 'z')
            {
                if(sp != null)
                    switch(messageparser.direction.charAt(0))
                    {
                    case 'l':
                        person4.frame = 2;
                        break;

                    case 'r':
                        person4.frame = 4;
                        break;

                    case 'u':
                        person4.frame = 4;
                        break;

                    case 'd':
                        person4.frame = 4;
                        break;
                    }
            } else
            {
                person4.frame = (byte)Integer.parseInt(messageparser.direction);
            }
            if(MainCanvas5.frameCount >= messageparser.timestamp + messageparser.repeat)
            {
                person4.x = ai[0];

                person4.y = ai[1];
                // On arrival, walking frame 6 becomes 1, frame 5 becomes 3, and any other frame is
                // decremented by one.
                if(person4.frame == 6)
                    person4.frame = 1;
                else
                if(person4.frame == 5)
                    person4.frame = 3;
                else
                    person4.frame--;
                return 1;
            }
            // Summoned units are not stepped during the walk but still snap to the destination at
            // the end.
            if(!person4.summoned)
            {
                person4.x += person4.stepX;

                person4.y += person4.stepY;
            }
        } else
        if(messageparser.type == 'r')
        {
            Vector vector;
            (vector = new Vector()).removeAllElements();
            // Type 'r' returns one unit, or every unit when value is -1 or less, to home over
            // `repeat` frames, and finally restores baseFrame.
            if(messageparser.value > -1)
                vector.addElement(findUnitById(messageparser.value));
            else
                vector = units;
            for(int k5 = 0; k5 < vector.size(); k5++)
            {
                Actor person1 = (Actor)vector.elementAt(k5);
                if(messageparser.timestamp == MainCanvas5.frameCount)
                {
                    person1.stepX = (person1.homeX - person1.x) / messageparser.repeat;

                    person1.stepY = (person1.homeY - person1.y) / messageparser.repeat;
                    if(Actor.getSprite(person1.spriteId) != null)
                        if(person1.side == 0)
                            person1.frame = 1;
                        else
                            person1.frame = 3;
                }
                if(MainCanvas5.frameCount >= messageparser.timestamp + messageparser.repeat)
                {
                    person1.x = person1.homeX;

                    person1.y = person1.homeY;
                    person1.frame = (byte)person1.baseFrame;
                    continue;
                }
                person1.x += person1.stepX;

                person1.y += person1.stepY;
            }
            if(MainCanvas5.frameCount >= messageparser.timestamp + messageparser.repeat)
                return 1;

        } else
        if(messageparser.type == 'y')
        {
            Actor person5 = findUnitById(messageparser.value);
            if(messageparser.text != null)
                addSpeechBubble(person5, messageparser);
            if(messageparser.icon != null)
                addDamageText(person5, messageparser);
        } else
        if(messageparser.type == 'q')
        {
            // Type 'q' starts a shake with no pause for offsetX ticks.
            MainCanvas5.shakePause = 0;

            MainCanvas5.shakeTicks = messageparser.offsetX;
            return 1;
        } else
        if(messageparser.type == 'e')
        {
            // Types 'e' and 'h' turn their tags back into "<r>emotion" and "<r>effect" commands,
            // so handleCommand applies them on the next pass.
            MainCanvas5.messageQueue.addElement("<r>emotion " + messageparser.tag);
            return 1;
        } else
        if(messageparser.type == 'h')
        {
            MainCanvas5.messageQueue.addElement("<r>effect " + messageparser.tag);
            return 1;
        }
    }
    return 0;
}

/**
 * Draws one frame of an action animation moving from (i, j) toward (k, l), where i1 is the start
 * frame and j1 the current one. It returns -1 before the start, 0 while drawing, and 1 once the
 * duration has passed.
 */
private final static byte playAnimationStep(Graphics g, MessageParser10 messageparser, int i, int j, int k, int l,
        int i1, int j1)
{
    int k1;
    if((k1 = j1 - i1) < 0)
        return -1;
    // The duration is 4 frames by default. When the unit's own cycle exists, it becomes the longer
    // of that cycle and the effect cycle, so an effect cycle alone never stretches it.
    int i2 = 4;
    int l1 = 0;
    int j2 = 0;
    Actor person = null;
    SpriteSequence sp = null;
    SpriteSequence p = null;
    if(messageparser.minValue != -1)
    {
        if((sp = Actor.getSprite((person = findUnitById(messageparser.value)).spriteId)) != null)

            j2 = sp.cycles[messageparser.minValue].length;
    }
    if(messageparser.maxValue != -1)
    {
        if((p = Actor.getSprite(messageparser.maxValue)) != null)

            l1 = p.cycles[messageparser.thirdValue].length;
    }
    if(j2 > 0)
        i2 = j2 <= l1 ? l1 : j2;
    if(k1 > i2)
        return 1;
    int i3 = 0;
    int j3 = 0;
    if(k1 == i2)
    {
        i3 = k;

        j3 = l;
    } else
    {
        // Each frame moves 1/(frames left) of the whole start-to-end gap from the start point.
        // From 0 to 100 over 4 frames, that gives 25, 33, 50 and then 100.
        i3 = ((k - i) / (i2 - k1)) + i;

        j3 = ((l - j) / (i2 - k1)) + j;
    }
    // While the unit's own cycle is drawn, the unit is hidden for this frame, so drawUnits does
    // not draw it a second time.
    if(sp != null && j2 > k1)
    {
        sp.draw(g, person.parts, i3, j3, messageparser.minValue, k1);

        person.visible = false;
    }
    if(p != null && l1 > k1)
        p.draw(g, null, i3, j3, messageparser.thirdValue, k1);
    return 0;
}

/**
 * Spawns a floating number for an action's text. "value|path" fixes the path; without '|', the
 * path is picked at random from 0 to 2. The value, with any leading '+' removed, is added to the
 * unit's pendingDamage, and the hit timer restarts at 15.
 */
private final void addSpeechBubble(Actor person, MessageParser10 messageparser)
{
    FlyingText2 flyingtext;
    (flyingtext = new FlyingText2()).captionAlign = 2;
    int k;
    if((k = messageparser.text.indexOf('|')) == -1)
    {
        flyingtext.caption = messageparser.text;

        flyingtext.pathIndex = (byte)(Math.abs(MainCanvas5.random.nextInt()) % 3);
    } else
    {
        flyingtext.caption = messageparser.text.substring(0, k);

        flyingtext.pathIndex = Byte.parseByte(messageparser.text.substring(k + 1, messageparser.text.length()));
    }
    flyingtext.frame = 0;

    // reverse is set for side-0 units; the text starts 8 pixels above the sprite top and rises 4
    // pixels.
    flyingtext.reverse = person.side == 0;

    flyingtext.posX = person.x - 8;

    flyingtext.posY = (person.y - person.spriteHeight) - 8;

    flyingtext.targetY = flyingtext.posY - 4;

    flyingtext.targetX = flyingtext.posX;

    flyingtext.delay = 2;
    effects.addElement(flyingtext);
    // The text is nulled so later frames of the same action do not spawn it again.
    messageparser.text = null;
    person.hitTimer = 15;
    if(flyingtext.caption.charAt(0) == '+')
        flyingtext.caption = flyingtext.caption.substring(1);
    person.pendingDamage += Integer.parseInt(flyingtext.caption);
}

/**
 * Spawns the second kind of floating text with the same placement and path rules as
 * addSpeechBubble but without touching damage; the icon is nulled so it is spawned once.
 */
private final void addDamageText(Actor person, MessageParser10 messageparser)
{
    FlyingText2 flyingtext;
    (flyingtext = new FlyingText2()).captionAlign = 1;
    int i;
    if((i = messageparser.icon.indexOf('|')) == -1)
    {
        flyingtext.caption = messageparser.icon;

        flyingtext.pathIndex = (byte)(Math.abs(MainCanvas5.random.nextInt()) % 3);
    } else
    {
        flyingtext.caption = messageparser.icon.substring(0, i);

        flyingtext.pathIndex = Byte.parseByte(messageparser.icon.substring(i + 1, messageparser.icon.length()));
    }

    flyingtext.frame = 0;

    flyingtext.reverse = person.side == 0;

    flyingtext.posX = person.x - 8;

    flyingtext.posY = (person.y - person.spriteHeight) - 8;

    flyingtext.targetY = flyingtext.posY - 4;

    flyingtext.targetX = flyingtext.posX;

    flyingtext.delay = 2;
    effects.addElement(flyingtext);
    messageparser.icon = null;
}

/**
 * Shows the tag as a text item at the unit's height, pinned to the left screen edge for side 0 or
 * 10 pixels from the right edge otherwise.
 */
private final void addStatusImage(Actor person, MessageParser10 messageparser)
{
    FlyingText2 flyingtext;
    (flyingtext = new FlyingText2()).text = new MenuItem6();

    flyingtext.text.setText(messageparser.tag, 0, 1000, '9', '9');
    flyingtext.measureWidth();
    if(person.side == 0)
        flyingtext.posX = 0;
    else
        flyingtext.posX = (MainCanvas5.screenWidth - flyingtext.itemWidth) - 10;

    flyingtext.posY = person.y - person.spriteHeight;

    flyingtext.frame = 4;
    effects.addElement(flyingtext);
    messageparser.tag = null;
}

/**
 * Slides the tag across the middle third of the view, from 1/3 to 2/3 of the width for side 0 and
 * the reverse otherwise (80 to 160 on a 240-wide view).
 */
private final void addSideImage(Actor person, MessageParser10 messageparser)
{
    FlyingText2 flyingtext;
    (flyingtext = new FlyingText2()).text = new MenuItem6();

    flyingtext.text.setText(messageparser.tag, 0, 1000, '9', '9');
    flyingtext.measureWidth();
    if(person.side == 0)
    {
        flyingtext.posX = viewWidth / 3;

        flyingtext.targetX = viewWidth / 3 * 2;
    } else
    {
        flyingtext.posX = viewWidth / 3 * 2;

        flyingtext.targetX = viewWidth / 3;
    }
    flyingtext.delay = 3;
    flyingtext.frame = 4;
    effects.addElement(flyingtext);
    messageparser.tag = null;
}

/**
 * Shows the tag centred horizontally at a quarter of the view height; its starting frame comes
 * from the action's repeat value.
 */
private final void addCenterBanner(MessageParser10 messageparser)
{
    FlyingText2 flyingtext;
    (flyingtext = new FlyingText2()).text = new MenuItem6();

    flyingtext.text.setText(messageparser.tag, 0, 1000, '9', '9');
    flyingtext.measureWidth();
    flyingtext.posX = viewWidth / 2 - flyingtext.itemWidth / 2;

    flyingtext.targetX = flyingtext.posX;

    flyingtext.posY = viewHeight / 4;

    flyingtext.targetY = flyingtext.posY;

    flyingtext.delay = 0;
    flyingtext.frame = messageparser.repeat;
    effects.addElement(flyingtext);
    messageparser.tag = null;
}

// negative i: position relative to unit j; 0..21: cell centre; 22..43: cell corner
private final static int[] computePosition(int i, int j)
{
    // Values of i from 44 upward match no branch and give (0, 0).
    int ai[] = new int[2];
    Actor p;
    if(i < 0)
    {
        p = findUnitById(j);
        ai[0] = p.x;
        // -1 gives mid-sprite height, which lands near the cell centre given how parseUnit places
        // feet; -2 gives the feet; other negative values give half a sprite below the feet.
        if(i == -1)
            ai[1] = p.y - p.spriteHeight / 2;
        else
        if(i == -2)
            ai[1] = p.y;
        else
            ai[1] = p.y + p.spriteHeight / 2;
    } else
    if(i < 22)
    {
        ai[0] = gridOriginX + cellWidth * i + (cellWidth >> 1);

        ai[1] = gridOriginY + cellHeight * j + (cellHeight >> 1);
    } else
    if(i < 44)
    {
        // The corner form offsets both coordinates: i = 25 and j = 30 give the top-left of cell
        // (3, 4).
        ai[0] = gridOriginX + cellWidth * (i - 22);

        ai[1] = gridOriginY + cellHeight * (j - 26);
    }
    return ai;
}

/**
 * Centres the tag's text on the point (i, j), using the measured width and half the font height.
 */
private final void addTextAt(MessageParser10 messageparser, int i, int j)
{
    FlyingText2 flyingtext;
    (flyingtext = new FlyingText2()).text = new MenuItem6();

    flyingtext.text.setText(messageparser.tag, 0, 1000, '9', '9');
    flyingtext.measureWidth();
    flyingtext.posX = i - (flyingtext.itemWidth >> 1);

    flyingtext.posY = j - (MainCanvas5.fontHeight >> 1);

    flyingtext.targetX = flyingtext.posX;

    flyingtext.targetY = flyingtext.posY;

    flyingtext.delay = 0;
    flyingtext.frame = 4;
    effects.addElement(flyingtext);
    messageparser.tag = null;
}

// returns the last unit when no id matches
private final static Actor findUnitById(int i)
{
    // Scans the shared static list, so the static helpers can use it; an empty list returns null.
    Actor person = null;
    int l = units.size();
    for(int k = 0; k < l; k++)
    {
        person = (Actor)units.elementAt(k);
        if(i == person.id)
            break;
    }

    return person;
}

/**
 * Ends target selection and removes every highlight, leaving targetIndex unchanged.
 */
private final void clearSelection()
{
    selectedAction = -1;

    Object obj = null;
    int j = units.size();
    for(int i = 0; i < j; i++)
    {
        Actor p1;
        (p1 = (Actor)units.elementAt(i)).selected = false;
    }
}

    /**
     * Repeats the static initializer so the class can be reset without reloading it.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("rb");
        cursorFrame = 0;
    }

    /**
     * Releases the shared unit list and zeroes the grid; static helpers such as findUnitById throw
     * NullPointerException until a new instance is built.
     */
    public static void staticSuperCleaningRoutine()
    {
        units = null;
        gridOriginX = 0;
        gridOriginY = 0;
        cellWidth = 0;
        cellHeight = 0;
        cursorFrame = 0;
    }

    public int                     viewWidth;
    public int                     viewHeight;
    /**
     * Compared against unit ids for target code 6, and for code 0 as ownerId + 3.
     */
    public int                     ownerId;
    public static byte             cursorFrame;
    /**
     * Starts at 1 and rises by one at each round-end action; shown in the title line.
     */
    public byte                    roundNumber = 1;
    /**
     * -1 hides the menu; 0 to 4 is the highlighted slot.
     */
    public byte                    menuCursor = -1;
    /**
     * Target code given to matchesTarget, or -1 when no selection is active.
     */
    public byte                    selectedAction;
    /**
     * Index into units of the highlighted unit; held as a byte, so it is only meaningful for lists
     * of up to 127 units.
     */
    public byte                    targetIndex;
    /**
     * Counts down to reopening the menu after a round; -1 means idle.
     */
    public byte                    transitionFrames;
    /**
     * Counts down once every 10 frames while the player chooses, starting at 25.
     */
    public int                     countdown = 25;
    public int                     petCount;
    /**
     * Grid cell size and origin, shared by the static computePosition.
     */
    public static int              cellWidth;
    public static int              cellHeight;
    public static int              gridOriginX;
    public static int              gridOriginY;
    /**
     * Command word plus a trailing space, prepended to the target id when a target is confirmed.
     */
    public String                  actionPrefix;
    public String                  skillName;
    public String                  itemName;
    public String                  petSkillName;
    public boolean                 fightMenuOpen;
    /**
     * Set during the pet choice phase; it selects the pet variants of the menu labels and the pet
     * branch of confirm.
     */
    public boolean                 awaitingChoice;
    public boolean                 cursorSkipsPets;
    public boolean                 playerControlled;
    public boolean                 fightEnded;
    /**
     * MessageParser10 actions waiting to play or still playing.
     */
    public Vector                  pendingActions;
    /**
     * FlyingText2 effects animated each frame until they report done.
     */
    public Vector                  effects;
    /**
     * All battle units in arrival order, shared by the static helpers.
     */
    public static Vector           units;
    public Image                   background;
    public Image                   saImage;
    public Image                   bloodImage;
    public Image                   autoImage;
    public Image                   fmenuImage;
    /**
     * One row per menu slot, indexed by menuCursor. Rows 0 and 1 hold a second entry used during
     * the pet phase, and the other rows hold one entry.
     */
    public String                  menuLabels[][] = {
            {
                "\u666E\u901A\u653B\u51FB", "\u5BA0\u7269\u653B\u51FB"
            }, {
                "\u4F7F\u7528\u6280\u80FD", "\u5BA0\u7269\u6280\u80FD"
            }, {
                "\u4F7F\u7528\u7269\u54C1"
            }, {
                "\u9632\u5FA1"
            }, {
                "\u9003\u8DD1"
            }
        };
}
