/*
 * Runs the login front end: it draws an animated title menu, a two-actor gender choice and a
 * three-slot character carousel, turns key and pointer input into actions, and consumes incoming
 * message strings that move the static mode between 0 (title menu), 60 (gender choice for a new
 * character), 80 (carousel of existing characters) and 100 (gender choice before logging in).
 * paint is called once per frame and advances every animation counter as it draws, so animation
 * speed follows the repaint rate. getDefaultIds turns taps into the raw key codes -6 and -7 and
 * feeds them to passThrough. validate hands each queued string to handleMessage and removes the
 * ones it consumes. Requests leave through MainCanvas.outputLines and MainCanvas.sendMessage, and
 * credentials and server lists are read from MainCanvas.settings.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class LoginScreen2
    implements ListRenderer
{
    /**
     * Parses a logon reply: the user name runs from index 6 up to the first character with code
     * 30, and the password is everything after that character. A missing separator or an empty
     * part returns to the title menu. Otherwise both are stored in tempSettings, autoLogon is set
     * and "<getua>0" is queued. A separator before index 6 makes substring throw.
     */
    private static void handleLogon(String s)
    {
        int i;
        if((i = s.indexOf(30)) == -1)
        {
            mode = 0;
        }else
        if(s.substring(6, i).length() != 0 && s.substring(i + 1).length() != 0)
        {
            MainCanvas.tempSettings.put("usr", s.substring(6, i));
            MainCanvas.tempSettings.put("pwd", s.substring(i + 1));
            autoLogon = true;
            MainCanvas.outputLines.addElement("<getua>0");
            MainCanvas.hintTimer = 60;
        } else
        {
            mode = 0;
        }
    }

    /**
     * Searches s, then depth first every settings entry that s links to, for the first three
     * characters of s1, and returns the first string where they occur past position 0. A match at
     * position 0 does not count. When nothing matches, s itself is returned.
     */
    private String findRegion(String s, String s1)
    {
        int i;
        if((i = s.indexOf(s1.substring(0, 3))) > 0)
            return s;
        String as[] = parseLinks(s);
        for(int j = 0; j < as.length; j++)
        {
            String s2;
            if((s2 = findRegion((String)MainCanvas.settings.get(as[j], 0), s1)).indexOf(s1.substring(0, 3)) > 0)
                return s2;
        }

        return s;
    }

    private static String[] parseLinks(String s)
    {
        Vector vector = new Vector();
        int i;
        int k;
        for(int from = 0; (i = s.indexOf("\u001c", from)) >= 0 && (k = s.indexOf("]", i)) >= 0; from = k + 1)
            vector.addElement(s.substring(i + 1, k));
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    public final void paint(Graphics g)
    {
        // While the input screen holds entries, the login graphics are covered by a tiled fill,
        // except in the carousel mode.
        if(MainCanvas.inputScreen.entries.size() > 0 && mode != 80)
        {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            drawBackground(g);
            drawIsland(g);
            MainCanvas.instance.fillTiled(g, "", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            return;
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if(mode == 0)
        {
            drawBackground(g);
            drawLogo(g, 18, 0);
            drawIsland(g);
            g.drawImage(freeImage, 0, MainCanvas.screenHeight - 5, 36);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // The cursor y is 192 plus 21 per entry, so the five entries sit 21 pixels apart. The
            // slot at y 200 shows quick enter or register, depending on whether the constructor
            // found a stored user name.
            g.drawImage(cursorImage, 180, 192 + menuIndex * 21, 17);
            if(hasAccount)
                g.drawImage(quickEnterImage, 180, 200, 17);
            else
                g.drawImage(registImage, 180, 200, 17);
            g.drawImage(coverMenuImage, 180, 221, 17);
            // The version is drawn with anchor 24 (TOP|RIGHT), so it hugs the right edge 3 pixels
            // in.
            MainCanvas.drawOutlinedText(g, "" + version, MainCanvas.screenWidth - 3, 3, 24);
            return;
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawBackground(g);
        drawIsland(g);
        if(mode == 60 || mode == 110)
        {
            // The caption sits 30% of the height above the centre. At a height of 320 that is 160
            // - 96 = 64, so the box starts at y 39. The box is the text width plus 10, centred.
            int i = MainCanvas.screenHeight / 2 - MainCanvas.screenHeight * 3 / 10;
            int k = MainCanvas.font.stringWidth("\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ");
            MainCanvas.instance.drawButton(g, (MainCanvas.screenWidth - k - 10) / 2, i - 25, k + 10, 30);
            MainCanvas.drawTextLine(g, MainCanvas.screenWidth / 2, i - 22, "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ", 0xffffff, 17);
            // Only the highlighted actor gets the flag, so only it gets a frame and a name. Actor
            // 0 bounces around lowerY and actor 1 around upperY.
            if(selected == 0)
            {
                drawBouncingActor(g, 1, 20, 3, 1, upperY + 3, upperY - 3, 4, false);
                drawBouncingActor(g, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, true);
            } else
            {
                drawBouncingActor(g, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, false);
                drawBouncingActor(g, 1, 20, 3, 1, upperY + 3, upperY - 3, 4, true);
            }
            // A right soft key label appears only when a character list was received, because that
            // key re-parses charsetMessage.
            if(charsetMessage == null)
                MainCanvas.instance.drawSoftKeys(g, "", null, false);
            else
                MainCanvas.instance.drawSoftKeys(g, "", "", false);
            return;
        }
        if(mode == 80)
        {
            int i = MainCanvas.screenHeight / 2 - MainCanvas.screenHeight * 3 / 10;
            int k = MainCanvas.font.stringWidth("" + serverName + line + "");
            int j = MainCanvas.font.stringWidth("");
            int width = k > j ? k : j;
            // The box height fits two text lines plus 10 pixels, and its width fits the wider of
            // the two strings.
            MainCanvas.instance.drawButton(g, (MainCanvas.screenWidth - width - 10) / 2, i - 25, width + 10, 10 + 2 * MainCanvas.fontHeight);
            MainCanvas.drawTextLine(g, MainCanvas.screenWidth / 2, i - 20, "" + serverName + line + "", 0xffffff, 17);
            MainCanvas.drawTextLine(g, MainCanvas.screenWidth / 2, i - 20 + MainCanvas.fontHeight, "", 0xffffff, 17);
            // For nine frames after a left or right press, the actors move along two arcs.
            // Forward, the actors rotateBase and rotateBase+1 move right 3 pixels per frame along
            // the front arc, while rotateBase+2 moves left 6 pixels across the back arc. The
            // reverse direction mirrors this.
            if(rotateTicks > 0)
            {
                if(rotateForward)
                {
                    drawRotatingActor(g, wrapIndex(0 + rotateBase, 3), 3, 3, -20, true);
                    drawRotatingActor(g, wrapIndex(1 + rotateBase, 3), 3, 3, -20, true);
                    drawRotatingActor(g, wrapIndex(2 + rotateBase, 3), 3, -6, -20, false);
                } else
                {
                    drawRotatingActor(g, wrapIndex(2 + rotateBase, 3), 3, -3, -20, true);
                    drawRotatingActor(g, wrapIndex(0 + rotateBase, 3), 3, -3, -20, true);
                    drawRotatingActor(g, wrapIndex(1 + rotateBase, 3), 3, 6, -20, false);
                }
                rotateTicks--;
                // Nine steps of 3 or 6 pixels cover 27 or 54 pixels, not the 30 or 60 between
                // slots, so layoutCarousel snaps the actors onto exact slots. The highlight
                // animation is then restarted, with its length taken from animation 20 of actor
                // 0's sprite.
                if(rotateTicks == 0)
                {
                    layoutCarousel();
                    rotateBase = selected;
                    Sprite2 sprite;
                    if(actors[0] != null && (sprite = Actor2.getSprite(actors[0].spriteId)) != null)
                    {
                        animLength = sprite.frames[20].length;
                        animTicks = animLength;
                    }
                }
            } else
            {
                // At rest, the two back actors bob between y h/2-32 and h/2-27 using animation 3.
                // The selected actor bobs at the front with animation 20 and is highlighted.
                drawBouncingActor(g, wrapIndex(1 + selected, 3), 3, 3, 1, MainCanvas.screenHeight / 2 - 27, MainCanvas.screenHeight / 2 - 32, 4, false);
                drawBouncingActor(g, wrapIndex(2 + selected, 3), 3, 3, 1, MainCanvas.screenHeight / 2 - 27, MainCanvas.screenHeight / 2 - 32, 4, false);
                drawBouncingActor(g, wrapIndex(0 + selected, 3), 20, 3, 1, MainCanvas.screenHeight / 2 + 17, MainCanvas.screenHeight / 2 + 12, 4, true);
            }
            MainCanvas.instance.drawSoftKeys(g, "", "", false);
            return;
        }
        if(mode == 100)
        {
            int i = MainCanvas.screenHeight / 2 - MainCanvas.screenHeight * 3 / 10;
            String s = "" + serverName + line + "";
            int k = MainCanvas.font.stringWidth(s);
            MainCanvas.instance.drawButton(g, (MainCanvas.screenWidth - k - 10) / 2, i - 25, k + 10, 30);
            MainCanvas.drawTextLine(g, MainCanvas.screenWidth / 2, i - 22, s, 0xffffff, 17);
            if(selected == 0)
            {
                drawBouncingActor(g, 1, 20, 3, 1, upperY + 3, upperY - 3, 4, false);
                drawBouncingActor(g, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, true);
            } else
            {
                drawBouncingActor(g, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, false);
                drawBouncingActor(g, 1, 20, 3, 1, upperY + 3, upperY - 3, 4, true);
            }
            MainCanvas.instance.drawSoftKeys(g, "", "", false);
        }
    }

    // Moves the actor up and down between the two limits and draws it, with a name frame when highlighted.
    private void drawBouncingActor(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1, boolean flag)
    {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The direction flips only after y has passed a limit. With limits upperY-3 and upperY+3
        // and a step of 1, y therefore swings between upperY-4 and upperY+4. Slot i stores x at
        // positions[2i] and y at positions[2i+1].
        if(positions[i * 2 + 1] < j1)
            movingUp[i - 0] = false;
        else
        if(positions[i * 2 + 1] > i1)
            movingUp[i - 0] = true;
        if(movingUp[i - 0])
            positions[i * 2 + 1] -= l;
        else
            positions[i * 2 + 1] += l;
        int jitter = 0;
        // Every k1-th tick the x position shifts for this frame only, by random.nextInt() % 2,
        // which is -1, 0 or 1.
        if(MainCanvas.tick % k1 == 0)
            jitter = random.nextInt() % 2;
        int l1 = i - 0;
        Sprite2 sprite = null;
        if(actors[l1] != null && actors[l1].spriteId != -1)
            sprite = Actor2.getSprite(actors[l1].spriteId);
        // The frame height defaults to 76. With a sprite it is sprite height + 10 + font height,
        // and the frame and name are raised by the excess over 76.
        int i2 = 76;
        if(flag)
        {
            int j2 = 10 + cloudImage.getWidth();
            if(sprite != null)
                i2 = sprite.height + 10 + MainCanvas.fontHeight;
            Util.drawCorners(g, MainCanvas.cornerImage, positions[i * 2] - cloudImage.getWidth() / 2, positions[i * 2 + 1] - (26 + MainCanvas.fontHeight) - (i2 - 76), j2, i2);
        }
        // While animTicks is positive, the highlighted actor plays animation j from its first
        // frame, at frame animLength - animTicks. Otherwise the default animation k plays, driven
        // by the global tick.
        if(animTicks > 0 && flag)
            drawActor(g, sprite, j, positions[i * 2] + jitter, positions[i * 2 + 1], i, animLength - animTicks);
        else
            drawActor(g, sprite, k, positions[i * 2] + jitter, positions[i * 2 + 1], i, MainCanvas.tick);
        if(flag)
            if(actors[l1] != null)
            {
                // animTicks keeps counting past zero. Only at -20 is the highlight animation
                // reloaded, so after each run the default animation plays for 20 frames.
                animTicks--;
                if(animTicks == -20 && sprite != null)
                {
                    animLength = sprite.frames[j].length;
                    animTicks = animLength;
                }
                MainCanvas.drawOutlinedText(g, actors[l1].labelImages[0], positions[i * 2] + jitter + 5, positions[i * 2 + 1] - 45 - (i2 - 76), 17);
            } else
            {
                MainCanvas.drawOutlinedText(g, "", positions[i * 2] + jitter + 5, positions[i * 2 + 1] - 30, 17);
            }
    }

    private void drawActor(Graphics g, Sprite2 sprite, int i, int j, int k, int l, int i1)
    {
        // Anchor 17 is HCENTER|TOP. The sprite is drawn 5 pixels right of and 10 pixels below the
        // cloud's anchor point, using the actor's spriteArgs and the given animation and frame
        // counter.
        g.drawImage(cloudImage, j, k, 17);
        if(sprite != null)
            sprite.draw(g, actors[l - 0].spriteArgs, j + 5, k + 10, i, i1);
    }

    // Moves the actor sideways along a parabola around the screen centre.
    private void drawRotatingActor(Graphics g, int i, int j, int k, int l, boolean flag)
    {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        positions[i * 2] += k;
        int dx = positions[i * 2] - MainCanvas.screenWidth / 2;
        // The parabolas are designed for l = -20. The front arc gives y = h/2+15 - dx²/20, which
        // is h/2+15 at the centre and h/2-30 at dx = ±30. The back arc gives y = h/2-75 + dx²/20,
        // which also reaches h/2-30 at ±30, so the back actor passes over the top. These match the
        // slots set by layoutCarousel.
        if(flag)
            positions[i * 2 + 1] = dx * dx / l + MainCanvas.screenHeight / 2 + 15;
        else
            positions[i * 2 + 1] = -(dx * dx) / l + MainCanvas.screenHeight / 2 - 75;
        int i1 = i - 0;
        Sprite2 sprite = null;
        if(actors[i1] != null && actors[i1].spriteId != -1)
            sprite = Actor2.getSprite(actors[i1].spriteId);
        drawActor(g, sprite, j, positions[i * 2], positions[i * 2 + 1], i, MainCanvas.tick);
    }

    /**
     * Puts the selected actor at the front centre, (w/2, h/2+15), the next index at the back left
     * and the one after at the back right. At 240×320 with selected 1, actor 1 goes to (120,175),
     * actor 2 to (90,130) and actor 0 to (150,130).
     */
    private void layoutCarousel()
    {
        positions[(wrapIndex(1 + selected, 3)) * 2] = MainCanvas.screenWidth / 2 - 30;
        positions[(wrapIndex(1 + selected, 3)) * 2 + 1] = MainCanvas.screenHeight / 2 - 30;
        positions[(wrapIndex(0 + selected, 3)) * 2] = MainCanvas.screenWidth / 2;
        positions[(wrapIndex(0 + selected, 3)) * 2 + 1] = MainCanvas.screenHeight / 2 + 15;
        positions[(wrapIndex(2 + selected, 3)) * 2] = MainCanvas.screenWidth / 2 + 30;
        positions[(wrapIndex(2 + selected, 3)) * 2 + 1] = MainCanvas.screenHeight / 2 - 30;
    }

    /**
     * Puts actor 1 at upperY and actor 0 at lowerY, both centred horizontally. These are the slots
     * the gender-choice screens bounce around.
     */
    private void layoutGenderChoice()
    {
        positions[2] = MainCanvas.screenWidth / 2;
        positions[3] = upperY;
        positions[0] = MainCanvas.screenWidth / 2;
        positions[1] = lowerY;
    }

    /**
     * Subtracts j at most once, so the result is in range only for i from 0 to 2j-1. For example,
     * wrapIndex(3,3) is 0 and wrapIndex(4,3) is 1.
     */
    private static int wrapIndex(int i, int j)
    {
        if(i > 0 + j - 1)
            i -= j;
        return i;
    }

    /**
     * Handles one key press for the current mode and always returns -1000, the same value that
     * marks "no key" on input. Raw code -6 is treated as the left button and -7 as the right
     * button, matching what getDefaultIds passes for taps.
     */
    public final int passThrough(int i)
    {
        if(i == -1000)
            return -1000;
        int s = i == -1000 ? -1000 : MainCanvas.mapKeyToGameAction(i);
        if(mode == 0)
        {
            // menuIndex wraps across the five title entries, 0 to 4.
            if(s == 2 || s == 1)
            {
                menuIndex--;
                if(menuIndex < 0)
                    menuIndex = 4;
            } else
            if(s == 5 || s == 6)
            {
                menuIndex++;
                if(menuIndex > 4)
                    menuIndex = 0;
            } else
            if(s == 8 || i == -6)
            {
                if(menuIndex == 0)
                {
                    // Clearing serverAddress makes the later finish_getua message pick a server
                    // instead of reusing one.
                    MainCanvas.serverAddress = null;
                    showConnectionInfo();
                } else
                if(menuIndex == 1)
                {
                    MainCanvas.serverAddress = null;
                    String s1 = "<input2(x:\u001b<logon)(t:\u7528\u6237\u767b\u5f55)>\u7528\u6237\u540d";
                    String s2 = (String)MainCanvas.settings.get("usr", MainCanvas.tick);
                    String s4 = (String)MainCanvas.settings.get("pwd", MainCanvas.tick);
                    // A stored user name whose first character is code 31 is treated as absent, so
                    // the form is built without prefilled values.
                    if(s2 != null && s2.charAt(0) != 31)
                        s1 = s1 + "\u001d" + s2 + "\u001e\u5bc6\u7801\u001d" + s4;
                    else
                        s1 = s1 + "\u001e\u5bc6\u7801";
                    s1 = s1 + "";
                    MainCanvas.outputLines.addElement(s1);
                } else
                if(menuIndex == 2)
                {
                    byte[] data;
                    // The help resource and the low byte of its length are passed to
                    // MainCanvas.xorEncode; for a 300-byte file that byte is 44. The same array is
                    // then read as UTF-8, and a decoding failure is only printed.
                    MainCanvas.xorEncode(data = MainCanvas.readResource("/t/help.dat"), (byte)(data.length & 0xff));
                    try
                    {
                        String s3 = new String(data, "UTF-8");
                        MainCanvas.inputScreen.showMessage("" + s3);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                } else
                if(menuIndex == 3)
                {
                    // The settings menu lists five connection choices tagged [0] to [4], with the
                    // current settingLevel preselected.
                    String s5 = "<menu(b)(sel:" + MainCanvas.settingLevel + ")(x:\u001b<setting)>\u001b0\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528";
                    String as[] = {
                        "\u4ee3\u7406\u8fde\u63a51", "\u4ee3\u7406\u8fde\u63a52", "\u76f4\u63a5\u8fde\u63a51", "\u76f4\u63a5\u8fde\u63a52", "\u81ea\u52a8\u9009\u62e9"
                    };
                    for(int l = 0; l < as.length; l++)
                        s5 = s5 + "|[" + l + "]" + as[l];

                    MainCanvas.inputScreen.showMessage(s5);
                } else
                if(menuIndex == 4)
                    new QuitScreen2();
            }
        } else
        if(mode == 60)
        {
            if(s == 2 || s == 5 || s == 1 || s == 6)
                selected ^= 1;
            else
            if(s == 8 || i == -6)
            {
                String.valueOf(actors[selected].spriteId);
                // Once the created flag is set, confirming sends the 1-based choice and returns to
                // the menu. Before that, confirming asks for a character name of up to 8
                // characters.
                if(created)
                {
                    MainCanvas.sendMessage("" + (1 + selected));
                    mode = 0;
                    MainCanvas.hintTimer = 60;
                } else
                {
                    MainCanvas.sendMessage("\u001b<input(box)(x:\u001b<name)(8)>\u8bf7\u8f93\u5165\u89d2\u8272\u540d(2~8\u5b57)");
                }
            } else
            if(i == -7 && charsetMessage != null)
                parseCharacters(charsetMessage);
        } else
        if(mode == 80)
        {
            if(s == 2)
            {
                // A new rotation starts only when the previous one has finished. selected wraps
                // over actorCount, and rotateBase keeps the old value so paint can animate from
                // it.
                if(rotateTicks == 0)
                {
                    selected--;
                    rotateTicks = 9;
                    rotateForward = false;
                    if(selected < 0)
                        selected = actorCount - 1;
                }
            } else
            if(s == 5)
            {
                if(rotateTicks == 0)
                {
                    selected++;
                    rotateTicks = 9;
                    rotateForward = true;
                    if(selected >= actorCount)
                        selected = 0;
                }
            } else
            if(i == -6 || s == 8)
            {
                // An empty slot, meaning a null actor or an empty label, leads to creating a new
                // character. Otherwise a one-entry menu is queued whose action selects the 1-based
                // slot.
                if(actors[selected] == null || "".equals(actors[selected].labelImages[0]))
                {
                    createDefaultActors();
                } else
                {
                    mode = 80;
                    layoutCarousel();
                    MainCanvas.outputLines.addElement("<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar" + (selected + 1) + "]\u8fdb\u5165\u89d2\u8272" + (selected + 1) + "");
                }
            } else
            if(i == -7)
            {
                // Leaving the carousel clears the pending command, the load count and the stored
                // character list.
                MainCanvas.pendingCommand = "";
                MainCanvas.loadCount = 0;
                mode = 0;
                charsetMessage = null;
            }
        } else
        if(mode == 100)
            if(s == 2 || s == 5 || s == 1 || s == 6)
                selected ^= 1;
            else
            if(s == 8 || i == -6)
            {
                if(selected == 0)
                {
                    // The lower actor, index 0, gives gender 1 and the upper actor gives gender 2.
                    // The login is then sent and the overlay phase starts.
                    gender = 1;
                    MainCanvas.sendLogin();
                    MainCanvas.instance.overlay.startPhaseFlagged(1, false);
                } else
                if(selected == 1)
                {
                    gender = 2;
                    MainCanvas.sendLogin();
                    MainCanvas.instance.overlay.startPhaseFlagged(1, false);
                }
            } else
            if(i == -7)
                MainCanvas.sendMessage("\u001bback");
        return -1000;
    }

    public final int[] getDefaultIds(int[] is)
    {
        // A non-null array is a tap point, and is[1] is its y. On the title menu, y picks the
        // entry: a tap at y 250 gives (250-200)/21 = 2, capped at 4. The first tap on an entry
        // only highlights it, and a second tap on the same entry activates it.
        if(is != null)
        {
            if(mode == 0)
            {
                if(MainCanvas.inRect(is, 140, 200, 80, 305))
                {
                    menuIndex = (is[1] - 200) / 21;
                    if(menuIndex > 4)
                        menuIndex = 4;
                    if(lastTouched != menuIndex)
                        lastTouched = menuIndex;
                    else
                        passThrough(-6);
                }
                return null;
            }
            if(MainCanvas.inLeftButton(is))
                passThrough(-6);
            else
            if(MainCanvas.inRightButton(is))
                passThrough(-7);
            return null;
        }
        // With no tap, a pointer held in the menu area for more than 7 ticks activates the current
        // entry once, then clears the stored position and the hold count. The method returns null
        // whenever input was handled, and otherwise returns its argument, which is null here.
        if(MainCanvas.lastPointerPos != null)
        {
            if(mode == 0 && MainCanvas.inRect(MainCanvas.lastPointerPos, 3, 180, 82, 315) && MainCanvas.holdTicks > 7 && MainCanvas.inputScreen.entries.size() == 0)
            {
                passThrough(-6);
                MainCanvas.lastPointerPos = null;
                MainCanvas.holdTicks = 0;
            }
            return null;
        }
        return is;
    }

    public final byte validate(Vector vector)
    {
        // The index advances only when an element is kept, because removing an element shifts the
        // next one into place. Array elements are skipped, and any other non-string object makes
        // the cast throw.
        for(int i = 0; i < vector.size();)
        {
            Object obj = vector.elementAt(i);
            byte byte0 = 0;
            if(!obj.getClass().isArray())
                byte0 = handleMessage((String)obj);
            if(byte0 != 0)
            {
                if(vector.size() > i)
                    vector.removeElementAt(i);
                if(byte0 < 0)
                    return byte0;
            } else
            {
                i++;
            }
        }

        return 0;
    }

    /**
     * Dispatches on the message prefix. It returns 1 when the message is consumed, so validate
     * removes it, and 0 to leave the message queued; updateLine and selectChar act but still
     * return 0.
     */
    private byte handleMessage(String s)
    {
        if(s.startsWith("<logon"))
        {
            handleLogon(s);
            return 1;
        }
        if(s.startsWith("<r>charset"))
        {
            parseCharacters(s);
            MainCanvas.hintTimer = -1;
            return 1;
        }
        if(s.startsWith("<r>cnt"))
        {
            MainCanvas.hintTimer = -1;
            return 1;
        }
        if(s.startsWith("<r>finish_getua"))
        {
            // When finish_getua arrives, a known server address shows the line menu for that
            // address. autoLogon re-queues the stored "borough" string. Otherwise a server is
            // picked at random and the chosen line, 1-based, is sent.
            if(MainCanvas.serverAddress != null)
                selectServer((String)MainCanvas.settings.get("borough", MainCanvas.tick), MainCanvas.serverAddress);
            else
            if(autoLogon)
            {
                String s1 = (String)MainCanvas.settings.get("borough", MainCanvas.tick);
                MainCanvas.outputLines.addElement(s1);
            } else
            {
                selectServer((String)MainCanvas.settings.get("borough", MainCanvas.tick), null);
                MainCanvas.sendMessage("\u001bselectLine" + (line + 1));
            }
            return 1;
        }
        if(s.startsWith("<r>create"))
        {
            createDefaultActors();
            MainCanvas.hintTimer = -1;
            if(s.indexOf("") > 0)
                created = true;
            return 1;
        }
        if(s.startsWith("<name"))
        {
            // The name is everything after "<name". It is sent with the 1-based slot, and the
            // screen moves to the gender choice. An empty name restarts creation.
            if(s.length() > 5)
            {
                charName = s.substring(5);
                MainCanvas.sendMessage("<create>" + (selected + 1) + ":" + charName);
                mode = 60;
                layoutGenderChoice();
                MainCanvas.hintTimer = 60;
                MainCanvas.instance.overlay.startPhaseFlagged(1, false);
            } else
            {
                createDefaultActors();
            }
            return 1;
        }
        if(s.startsWith("sendData1"))
        {
            MainCanvas.sendLogin();
            return 1;
        }
        if(s.startsWith("sendData2"))
        {
            MainCanvas.sendLogin();
            return 1;
        }
        if(s.startsWith("back"))
        {
            mode = 0;
            return 1;
        }
        if(s.startsWith("setted"))
        {
            autoLogon = false;
            String s2 = (String)MainCanvas.settings.get("usr", 0);
            String s3 = (String)MainCanvas.settings.get("pwd", 0);
            // If either credential is missing, the input screen is hidden and cleared, its first
            // entry loses its soft keys and the line menu opens with a 200 second wait. Otherwise
            // the last server, name and line are restored from settings, and a missing or
            // non-numeric line makes parseInt throw.
            if(s2 == null || s3 == null)
            {
                MainCanvas.inputScreen.visible = false;
                MainCanvas.inputScreen.entries.removeAllElements();
                MainCanvas.inputScreen.showMessage("");
                MenuList menulist;
                (menulist = (MenuList)MainCanvas.inputScreen.entries.firstElement()).softKeys = null;
                OptionParser.showLineMenu(null);
                MainCanvas.hintTimer = 1;
                MainCanvas.waitSeconds = 200;
            } else
            {
                MainCanvas.serverAddress = (String)MainCanvas.settings.get("cityID", MainCanvas.tick);
                serverName = (String)MainCanvas.settings.get("server", MainCanvas.tick);
                line = Integer.parseInt((String)MainCanvas.settings.get("line", MainCanvas.tick));
                MainCanvas.outputLines.addElement("<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684" + serverName + line + "");
            }
            return 1;
        }
        if(s.startsWith("selectLine"))
        {
            line = Integer.parseInt(s.substring(10));
            char c = line < 10 ? (char)(48 + line) : (char)(97 + line - 10);
            char ac[];
            (ac = MainCanvas.serverAddress.toCharArray())[3] = c;
            MainCanvas.serverAddress = new String(ac);
            String s4 = (String)MainCanvas.settings.get("usr", 0);
            String s5 = (String)MainCanvas.settings.get("pwd", 0);
            // Without stored credentials and without autoLogon, the player first picks a gender in
            // mode 100. Otherwise the login is sent at once.
            if(!autoLogon && (s4 == null || s5 == null))
            {
                createDefaultActors();
                mode = 100;
            } else
            {
                MainCanvas.sendLogin();
            }
            return 1;
        }
        if(s.startsWith("updateLine"))
        {
            OptionParser.showLineMenu(null);
            MainCanvas.hintTimer = 1;
        } else
        if(s.startsWith("selectChar"))
        {
            MainCanvas.sendMessage("<enter>" + s.substring(10));
            MainCanvas.instance.overlay.startPhaseFlagged(1, false);
        }
        return 0;
    }

    private void showConnectionInfo()
    {
        // The dialog's OK action queues "<getua>0" and its other action sends "back". The stored
        // credentials are shown only when hasAccount is set.
        String s = "<pmg(x:\u001b)(c:[<getua>0]{ok}\u786e\u5b9a|[back]{del}\u8fd4\u56de)>";
        if(hasAccount)
            s = s + "\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3" + MainCanvas.settings.get("usr", MainCanvas.tick) + "\u001b0\uff0c\u5bc6\u7801\u662f\uff1a\u001b3" + MainCanvas.settings.get("pwd", MainCanvas.tick) + "\u001b0\u3002";
        s = s + "\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3";
        String as[] = {
            "\u4ee3\u7406\u8fde\u63a51", "\u4ee3\u7406\u8fde\u63a52", "\u76f4\u63a5\u8fde\u63a51", "\u76f4\u63a5\u8fde\u63a52"
        };
        // Only the first four connection choices have labels here, so a level of 4, the fifth
        // settings choice, is overwritten with 2 in MainCanvas itself.
        if(MainCanvas.settingLevel < 0 || MainCanvas.settingLevel > 3)
            MainCanvas.settingLevel = 2;
        s = s + as[MainCanvas.settingLevel];
        s = s + "\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002";
        MainCanvas.outputLines.addElement(s);
    }

    private void parseCharacters(String s)
    {
        // The message is kept so the right button in mode 60 can rebuild the carousel from it.
        // After the first 12 characters come "|"-separated entries of the form
        // [id]count,values:name. For example "[7]2,5,6:Bob" gives charId "7", args {5,6}, sprite 5
        // and text "Bob".
        charsetMessage = s;
        actors = new Actor2[3];
        int i = 0;
        String as[] = Util.split(s.substring(12), "|");
        for(int j = 0; j < as.length; j++)
        {
            int k;
            String s1 = as[j].substring(1, k = as[j].indexOf(']'));
            as[j] = as[j].substring(k + 1);
            k = as[j].indexOf(':');
            String s2 = as[j].substring(k + 1);
            int ai[] = parseInts(as[j].substring(0, k));
            actors[i] = createActor(s2, ai[0], ai);
            actors[i].charId = s1;
            i++;
        }

        // actorCount is fixed at 3 even when fewer entries arrive, and the unused slots stay null,
        // which the carousel treats as empty. More than three entries overflow the array.
        actorCount = 3;
        selected = 0;
        mode = 80;
        rotateBase = 0;
        layoutCarousel();
    }

    private void createDefaultActors()
    {
        // Sets up two placeholder actors with empty text, using sprite 19 in slot 0 and sprite 18
        // in slot 1, and opens the gender choice.
        actors = new Actor2[3];
        int ai[] = {};
        int ai1[] = {};
        actors[0] = createActor("", 19, ai);
        actors[1] = createActor("", 18, ai1);
        selected = 0;
        mode = 60;
        layoutGenderChoice();
    }

    private static int[] parseInts(String s)
    {
        String as[];
        // The first comma field gives the array length, and the following fields fill it; null or
        // empty fields stay 0. For example "2,5,6" gives {5,6}. Fewer fields than the count
        // overflow the split array.
        int ai[] = new int[Integer.parseInt((as = Util.split(s, ","))[0])];
        for(int i = 0; i < ai.length; i++)
            if(as[i + 1] != null && as[i + 1].length() != 0)
                ai[i] = Integer.parseInt(as[i + 1]);

        return ai;
    }

    private static Actor2 createActor(String s, int i, int ai[])
    {
        Actor2 region;
        (region = new Actor2()).active = true;
        region.setText(s, 1);
        region.spriteId = (short)i;
        if(ai != null)
            region.spriteArgs = ai;
        region.pose = 1;
        // An id outside 0 to 4096 is masked to its low 12 bits, so -1 becomes 4095.
        if(region.id < 0 || region.id > 4096)
            region.id &= 0xfff;
        return region;
    }

    private void selectServer(String s, String s1)
    {
        // With no known address, a server is chosen by weight instead.
        if(s1 == null)
        {
            pickRandomServer(s);
            return;
        }
        String s2;
        // The line-status list comes from the region's "(line:...)" tag. The entry whose text
        // after its first character starts with the address's first three characters picks the
        // field, and the default is 1. One is subtracted when the first split piece is a heading
        // rather than an entry, so the index counts entries from 0.
        int i = (s2 = findRegion(s, s1)).indexOf("(line:");
        MenuList.lineSpec = s2.substring(i + 6, s2.indexOf(")", i));
        String as[] = Util.split(s2, "|[");
        String s3 = s1.substring(0, 3);
        int index = 1;
        for(int j = 0; j < as.length; j++)
            if(as[j].substring(1).startsWith(s3))
            {
                index = j;
                break;
            }

        if(!as[0].startsWith("|["))
            index--;
        MenuList.lineStatus = Util.split(MenuList.lineSpec, ",")[index];
        MenuList.showLineMenu(null);
    }

    private void pickRandomServer(String s)
    {
        // An entry starting with "[" names another settings entry, and the choice repeats inside
        // that entry. Otherwise the text between the first character and "]" becomes the address
        // and the rest becomes the name.
        String s1 = extractTag(s, "(level:");
        int index = pickWeighted(s1);
        String s2 = getEntry(s, index);
        if(s2.startsWith("["))
        {
            String s3 = s2.substring(1, s2.indexOf(']'));
            pickRandomServer((String)MainCanvas.settings.get(s3, 0));
            return;
        }
        int i = s2.indexOf(']');
        serverName = s2.substring(i + 1);
        MainCanvas.serverAddress = s2.substring(1, i);
        int length = Util.split(extractTag(s, "(line:"), ",")[index].length();
        line = Math.abs(random.nextInt() % length);
    }

    private static String extractTag(String s, String s1)
    {
        // Returns the text between the tag and the next ")", or null when the tag is absent or
        // nothing lies between. For example "(level:321)" gives "321".
        int i = s.indexOf(s1);
        int k = s.indexOf(")", i);
        if(i >= 0 && k > i + s1.length())
            return s.substring(i + s1.length(), k);
        return null;
    }

    private static String getEntry(String s, int i)
    {
        String as[];
        // Splits the text after the first ">" into entries. If the first piece contains "]" past
        // position 0 it is already an entry; otherwise it is a heading and i is shifted by one.
        if((as = Util.split(s.substring(s.indexOf(">") + 1), "|["))[0].indexOf(']') > 0)
            return as[i];
        return as[i + 1];
    }

    // Picks an index at random, each digit of the string giving the weight of its position.
    private int pickWeighted(String s)
    {
        // Each digit adds its value to the total. For "321" the total is 6, and target 0 to 5 maps
        // as 0-2 to index 0, 3-4 to index 1 and 5 to index 2, giving odds of 3:2:1. All-zero
        // weights pick uniformly, and null gives 0.
        if(s != null)
        {
            int total = 0;
            for(int i = 0; i < s.length(); i++)
                total += s.charAt(i) - 48;

            if(total == 0)
                return Math.abs(random.nextInt() % s.length());
            int target = Math.abs(random.nextInt() % total);
            int sum = 0;
            for(int i = 0; i < s.length(); i++)
                if((sum += s.charAt(i) - 48) > target)
                    return i;

        }
        return 0;
    }

    private void drawIsland(Graphics g)
    {
        // bobOffset cycles through 26 values. The island y rises from 96 to 106 and then falls
        // from 107 to 94, so it bobs about 13 pixels each cycle.
        if(bobOffset > 24)
            bobOffset = 0;
        else
            bobOffset++;
        if(bobOffset < 12)
        {
            g.drawImage(islandImage, 10, 95 + bobOffset, 0);
            return;
        }
        g.drawImage(islandImage, 10, 119 - bobOffset, 0);
    }

    private void drawBackground(Graphics g)
    {
        g.drawImage(backImage, 0, 0, 0);
        // The same cloud strip is drawn with anchors BOTTOM|RIGHT and BOTTOM|LEFT at one x, so the
        // two copies meet at cloudOffset. The strip scrolls 5 pixels left per frame and wraps to
        // the right edge once less than a screen width of it remains to the right of the screen's
        // left edge.
        g.drawImage(cloudBackImage, cloudOffset, MainCanvas.screenHeight - 5, 40);
        g.drawImage(cloudBackImage, cloudOffset, MainCanvas.screenHeight - 5, 36);
        cloudOffset -= 5;
        if(cloudOffset < MainCanvas.screenWidth - cloudBackImage.getWidth())
            cloudOffset = MainCanvas.screenWidth;
    }

    private void drawLogo(Graphics g, int i, int j)
    {
        // The light is drawn between the word and the logo, so the logo covers it. With i of 18,
        // the offset climbs 0, 15, up to 270 and then wraps. The light shows for offsets 0 to 150,
        // which is 11 of the 19 frames.
        g.drawImage(wordImage, i + 8, j + 53, 0);
        if(i + lightOffset < 170)
            g.drawImage(lightImage, i + lightOffset, j + 50, 0);
        g.drawImage(logoImage, i, j, 0);
        lightOffset += 15;
        if(i + lightOffset > 280)
            lightOffset = 0;
    }

    /**
     * Registers the class with MultiME and sets gender to 1, the same work as the static
     * initializer.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("");
        gender = 1;
    }

    public static void staticSuperCleaningRoutine()
    {
        // Resets the static login state. gender is reset to 0 here, while class loading sets it to
        // 1.
        mode = 0;
        menuIndex = 0;
        gender = 0;
        autoLogon = false;
        line = 0;
        serverName = null;
    }

    /**
     * The current screen: 0 is the title menu, 60 the gender choice for creation, 80 the carousel
     * and 100 the gender choice before login.
     */
    public static int mode;
    public Image islandImage;
    public Image cloudBackImage;
    public Image freeImage;
    public Image cursorImage;
    public Image backImage;
    public Image wordImage;
    public Image lightImage;
    public Image logoImage;
    public Image coverMenuImage;
    public Image registImage;
    public Image quickEnterImage;
    public Image cloudImage;
    /**
     * x and y pairs for the three actor slots. The constructor reallocates this array.
     */
    public int positions[] = new int[6];
    public boolean movingUp[];
    public boolean hasAccount = false;
    public static int menuIndex;
    public Actor2 actors[];
    public int actorCount;
    public String charName;
    public String charsetMessage;
    public boolean created;
    public String version;
    public int rotateTicks;
    /**
     * Highlight animation countdown. It goes down to -20 before being reloaded, so negative values
     * are normal.
     */
    public int animTicks;
    public int animLength;
    public boolean rotateForward;
    public int selected;
    /**
     * selected as it was before the current rotation started. paint animates from it and then
     * updates it.
     */
    public int rotateBase;
    /**
     * Field initializers run before the constructor body, so these use the screen size MainCanvas
     * held before the constructor forces 240×320.
     */
    public int upperY = MainCanvas.screenHeight / 2;
    public int lowerY = 3 * MainCanvas.screenHeight / 4;
    public int lastTouched;
    public static int gender;
    public static boolean autoLogon;
    public Random random;
    public static int line;
    public static String serverName;
    public int lightOffset;
    public int cloudOffset;
    public int bobOffset;

    public LoginScreen2()
    {
        lastTouched = 0;
        random = new Random();
        // The version shown is the text before the first "."; "3.1.2" shows "3". A version string
        // without "." makes substring throw.
        if(version == null)
        {
            String s;
            int i = (s = MainCanvas.getVersion(null)).indexOf(".");
            version = s.substring(0, i);
        }
        islandImage = MainCanvas.loadImage("cgIsland");
        cloudBackImage = MainCanvas.loadImage("cgCloud");
        freeImage = MainCanvas.loadImage("cgFree");
        coverMenuImage = MainCanvas.loadImage("coverMenu");
        registImage = MainCanvas.loadImage("regist");
        quickEnterImage = MainCanvas.loadImage("quickEnter");
        cursorImage = MainCanvas.loadImage("");
        backImage = MainCanvas.loadImage("cgBack");
        lightImage = MainCanvas.loadImage("cgLight");
        wordImage = MainCanvas.loadImage("cgWord");
        logoImage = MainCanvas.loadImage("cgLogo");
        positions = new int[6];
        movingUp = new boolean[3];
        // The screen size is forced to 240×320, the size the fixed coordinates in paint and
        // getDefaultIds are laid out for.
        MainCanvas.screenWidth = 240;
        MainCanvas.screenHeight = 320;
        // Actor 1 starts moving up while actor 0 starts moving down, so the two actors bob out of
        // phase.
        movingUp[1] = true;
        cloudImage = MainCanvas.loadImage("cloud");
        String s;
        // A stored user name counts as an account only if it exists and does not begin with
        // character code 31.
        if((s = (String)MainCanvas.settings.get("usr", MainCanvas.tick)) != null && s.charAt(0) != 31)
            hasAccount = true;
        if(!hasAccount)
            layoutGenderChoice();
        actors = new Actor2[3];
        mode = 0;
        menuIndex = 0;
    }

    static 
    {
        // Registers the class with MultiME on load and starts gender at 1.
        MultiME.classLoaded("");
        gender = 1;
    }
}
