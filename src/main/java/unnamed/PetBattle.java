/*
 * Runs a turn-based battle screen. Messages fed to choose go to handleMessage, which creates units
 * through createUnit, sets menu and target state, and queues timed ScriptCommand2 packets in
 * actions. Each frame, draw replays those packets through runAction and playEffect, then paints
 * units, floating SlideEffect texts, HP bars, the five-slot command menu and the countdown. Key
 * input in lookup and touch input in transform move the menu and the target cursor, then send the
 * chosen command with GameCanvas3.sendCommand. The static units list and grid geometry are shared
 * with the static helpers findUnitById and computePosition, so a constructor must run before they
 * are used.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class PetBattle implements Renderer2 {
	/**
	 * All battle units in the order their <r>person messages arrived; targetIndex, findUnitById
	 * and every per-unit loop index into this one shared list.
	 */
	public static Vector units;
	/**
	 * Pending ScriptCommand2 packets from <r>act messages. draw passes each one to runAction every
	 * frame and drops it once runAction returns nonzero.
	 */
	public Vector actions;
	/**
	 * SlideEffect texts drawn over the battlefield; draw removes each one when its drawStep
	 * returns true.
	 */
	public Vector bubbles;
	public Image background;
	public String skillText;
	public String petSkillText;
	public String itemText;
	public boolean showHpBars;
	/**
	 * Unit id that target mode 6 matches; mode 0 matches the unit whose id is this value plus 3.
	 */
	public int ownUnitId;
	/**
	 * Target mode passed to selectTarget and matchesTarget, or -1 when no target choice is in
	 * progress; touch only accepts modes 1, 2, 6 and 7.
	 */
	public byte actionType;
	/**
	 * Command prefix ending in a space; the chosen unit's id is appended to it before sending,
	 * e.g. "attack " plus id 21 gives "attack 21".
	 */
	public String actionText;
	/**
	 * Pet count read from the single digit of an <r>ownpet message; when above zero, confirming a
	 * menu slot sends the pet variant of the command while userControlled or menuOpen is set.
	 */
	public int ownPetCount;
	/**
	 * Toggled by openMainMenu; while true, draw shows the last label of the selected menuLabels
	 * row.
	 */
	public boolean menuOpen;
	/**
	 * Counts down once every 10 ticks in draw while it is 0 or more; going below 0 cancels target
	 * choice. It is reset to 25 by <r>fight and by the fade after a round.
	 */
	public int countdown;
	/**
	 * Set from an <r>user message, where the character '0' means true; while set, openMainMenu
	 * always reopens the menu.
	 */
	public boolean userControlled;
	public boolean fightEnded;
	/**
	 * Frames left before the menu reopens after a round; a '9' packet sets it to 6, and draw sets
	 * it to -1 once the reopen is done, so that happens once.
	 */
	public byte fadeTimer;
	/**
	 * Set by <r>shut; while true, left and right keys skip menu slot 1.
	 */
	public boolean silenced;
	/**
	 * Index into units of the highlighted target. It is stored as a byte, so it only holds indices
	 * up to 127.
	 */
	public byte targetIndex;
	/**
	 * Selected menu slot from 0 to 4, or -1 when the menu is hidden.
	 */
	public byte menuIndex;
	public byte roundNumber;
	/**
	 * Top-left corner of a centred 22-column by 26-row grid, in pixels; computePosition turns grid
	 * cells into screen points with it.
	 */
	public static int gridX;
	public static int gridY;
	public static int cellWidth;
	public static int cellHeight;
	public int screenWidth;
	public int screenHeight;
	public Image bloodImage;
	public Image statusImage;
	public Image autoImage;
	public Image fmenuImage;
	public static byte modeIndex;
	/**
	 * One row per menu slot in slot order; rows 0 and 1 have a second label, which draw shows
	 * while menuOpen is set.
	 */
	public String[][] menuLabels = { { "\u666e\u901a\u653b\u51fb", "\u5ba0\u7269\u653b\u51fb" }, { "\u4f7f\u7528\u6280\u80fd", "\u5ba0\u7269\u6280\u80fd" },
			{ "\u4f7f\u7528\u7269\u54c1" }, { "\u9632\u5fa1" }, { "\u9003\u8dd1" } };

	static {
		MultiME.classLoaded("ia");
		modeIndex = 0;
	}

	/**
	 * Sets up a fresh battle: screen size, grid, images and empty unit, action and bubble lists.
	 * It also clears pending "<pmg" messages and every UI layer but the main menu.
	 */
	public PetBattle() {
		countdown = 25;
		menuIndex = -1;
		roundNumber = 1;
		screenWidth = GameCanvas3.width;
		screenHeight = GameCanvas3.height;
		statusImage = GameCanvas3.loadImage("sa");
		// Grid cells are the screen split into 22 by 26, and the leftover pixels are split evenly
		// on both sides. For example, a 240x320 screen gives cells of 10x12, gridX = (240-220)>>1
		// = 10 and gridY = (320-312)>>1 = 4; subtraction binds before the shift.
		cellWidth = screenWidth / 22;
		cellHeight = screenHeight / 26;
		gridX = screenWidth - (cellWidth * 22) >> 1;
		gridY = screenHeight - (cellHeight * 26) >> 1;
		// A value of -1 stops any screen shake that is still running when the battle opens.
		GameCanvas3.shakeFrames = GameCanvas3.shakeDelay = -1;
		GameCanvas3.shakeY = GameCanvas3.shakeX = 0;

		String message;
		// Matching messages are blanked in place rather than removed, so the loop index keeps
		// pointing at the right element.
		for (int index = 0; index < GameCanvas3.pendingMessages.size(); index++)
			if ((message = (String) GameCanvas3.pendingMessages.elementAt(index)).startsWith("<pmg")) GameCanvas3.pendingMessages.setElementAt("", index);

		units = new Vector();
		actions = new Vector();
		bubbles = new Vector();
		actionType = -1;
		autoImage = GameCanvas3.loadImage("auto");
		bloodImage = GameCanvas3.loadImage("blood");
		fmenuImage = GameCanvas3.loadImage("fmenu");
		// Removes every layer except the main menu; index-- makes up for the shift after each
		// removal, so no layer is skipped.
		for (int index = 0; index < GameCanvas3.uiLayer.layers.size(); index++)
			if (!GameCanvas3.uiLayer.layers.elementAt(index).equals(GameCanvas3.uiLayer.mainMenu)) GameCanvas3.uiLayer.layers.removeElementAt(index--);
		GameCanvas3.uiLayer.busy = false;
		GameCanvas3.inputLocked = false;
	}

	/**
	 * Handles one key code and always returns -1000. '*' (42) cycles modeIndex, digits 1, 3, 7 and
	 * 9 send shortcut commands, and other keys move or confirm the menu or the target cursor,
	 * depending on which of the two is active.
	 */
	public final int lookup(int keyCode) {
		if (keyCode == -1000) return -1000;
		if (keyCode == 42) {
			// Cycles 0, 1, 2, then back to 0.
			modeIndex = (byte) ((modeIndex + 1) % 3);
			return -1000;
		}
		// Subtracting '0' (48) turns the number keys into their digits, e.g. key code 49 gives 1.
		int digit = keyCode - 48;
		int gameAction = GameCanvas3.mapKeyCode(keyCode);
		// Auto-fight state read before any toggle; while it is on, menu and target keys are
		// ignored.
		boolean autoFight = GameCanvas3.ready;
		if (digit == 1 || digit == 3) {
			// Keys 1 and 3 send their digit after a control-character prefix and 'f'; key 7 sends
			// only the prefix and the digit.
			GameCanvas3.sendCommand("\u001cf" + String.valueOf(digit));
		} else if (digit == 7) {
			GameCanvas3.sendCommand("\u001c" + String.valueOf(digit));
		} else if (digit == 9) {
			GameCanvas3.sendCommand("f9");
			// Flips the local auto flag at the same time as "f9" is sent; turning it off also
			// hides the menu and the HP bars.
			GameCanvas3.ready = !GameCanvas3.ready;
			GameCanvas3.uiLayer.showText("<msg>\u6b63\u5728" + (GameCanvas3.ready ? "\u6253\u5f00" : "\u5173\u95ed") + "\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85");
			if (!GameCanvas3.ready) {
				menuIndex = -1;
				showHpBars = false;
			}
		} else if (menuIndex >= 0 && !autoFight) {
			// Steps back through the five slots and wraps from 0 to 4. While silenced, stepping
			// back from 2 jumps to 0 and stepping forward from 0 jumps to 2, so slot 1 can't be
			// reached.
			if (gameAction == 2) {
				if (silenced && menuIndex == 2) menuIndex -= 2;
				else menuIndex--;
				if (menuIndex < 0) menuIndex = 4;
			} else if (gameAction == 5) {
				if (silenced && menuIndex == 0) menuIndex += 2;
				else menuIndex++;
				if (menuIndex > 4) menuIndex = 0;
			} else if (gameAction == 8 || keyCode == -6) {
				// Pet branch: the same slots, but sending "peta " targets, "pete" and "petr". It
				// only acts when ownPetCount is above zero.
				if (userControlled || menuOpen) {
					if (ownPetCount > 0) {
						if (menuIndex == 0) {
							actionType = 2;
							showHpBars = true;
							targetIndex = 0;
							actionText = "peta ";
							selectTarget(actionType, true);
						} else if (menuIndex == 2) {
							// A null itemText means there are no items, so a message is shown.
							// Otherwise a panel opens, using the sessionStore entry for that text
							// when one is stored for the current tick.
							if (itemText == null) {
								GameCanvas3.uiLayer.showText("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
							} else if (GameCanvas3.sessionStore.get(itemText, GameCanvas3.tick) != null) GameCanvas3.uiLayer.openPanel((String) GameCanvas3.sessionStore.get(itemText, GameCanvas3.tick),
									true);
							else GameCanvas3.uiLayer.openPanel(itemText, true);
						} else if (menuIndex == 1) {
							if (petSkillText == null) GameCanvas3.uiLayer.showText("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
							else if (GameCanvas3.sessionStore.get(petSkillText, GameCanvas3.tick) != null) GameCanvas3.uiLayer.openPanel((String) GameCanvas3.sessionStore.get(petSkillText,
									GameCanvas3.tick), true);
							else GameCanvas3.uiLayer.openPanel(petSkillText, true);
						} else if (menuIndex == 4) {
							GameCanvas3.sendCommand("pete");
							openMainMenu();
							menuIndex = -1;
						} else if (menuIndex == 3) {
							GameCanvas3.sendCommand("petr");
							openMainMenu();
						}
						// Also runs after openMainMenu in the branches above, so a pet choice
						// always leaves the menu hidden.
						menuIndex = -1;
					}
				} else if (menuIndex == 0) {
					actionType = 2;
					showHpBars = true;
					targetIndex = 0;
					actionText = "attack ";
					selectTarget(actionType, true);
					menuIndex = -1;
				} else if (menuIndex == 2) {
					if (itemText == null) {
						GameCanvas3.uiLayer.showText("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
					} else GameCanvas3.uiLayer.openPanel(itemText, true);
					menuIndex = -1;
				} else if (menuIndex == 1) {
					if (skillText == null) {
						GameCanvas3.uiLayer.showText("<pmg(g:z)>\u4f60\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u6218\u6597\u6280\u80fd\u3002");
					} else if (GameCanvas3.sessionStore.get(skillText, GameCanvas3.tick) != null) GameCanvas3.uiLayer.openPanel((String) GameCanvas3.sessionStore.get(skillText, GameCanvas3.tick),
							true);
					else GameCanvas3.uiLayer.openPanel(skillText, true);
					menuIndex = -1;
				} else if (menuIndex == 4) {
					GameCanvas3.sendCommand("escape");
					openMainMenu();
				} else if (menuIndex == 3) {
					GameCanvas3.sendCommand("recovery");
					openMainMenu();
				}
				// Runs after every player-branch confirm, even when no branch above matched.
				GameCanvas3.pushPath("<r>fmenu", 'a');
			}
		} else if (actionType >= 0 && !autoFight) {
			if (gameAction == 8 || keyCode == -6) {
				// Expects targetIndex to point at a unit that selectTarget has already
				// highlighted.
				IconFactory target = (IconFactory) units.elementAt(targetIndex);
				GameCanvas3.sendCommand(actionText + target.id);
				clearTargets();
				showHpBars = false;
				GameCanvas3.screenStack.removeAllElements();
				// With userControlled set, the menu is not reopened here.
				if (!userControlled) openMainMenu();
			} else if (gameAction == 1) selectTarget(actionType, false);
			else if (gameAction == 6) selectTarget(actionType, true);
			else if (keyCode == -7) {
				showHpBars = false;
				clearTargets();
				// On cancel, the top of screenStack is queued again as a message, and the menu
				// returns to slot 0.
				GameCanvas3.pendingMessages.addElement(GameCanvas3.screenStack.peek());
				actionText = "";
				menuIndex = 0;
			}
		}
		return -1000;
	}

	/**
	 * Touch handler, which always returns null. A non-null point is a tap checked against soft
	 * buttons, menu slots, units and the auto banner. A null point means a hold, which confirms a
	 * menu slot after more than 7 ticks.
	 */
	public final int[] transform(int[] point) {
		if (point != null) {
			if (GameCanvas3.isInLeftButton(point)) {
				lookup(-6);
				return null;
			}
			if (GameCanvas3.isInRightButton(point)) {
				lookup(-7);
				return null;
			}
			if (menuIndex != -1) {
				int slot;
				int left;
				// Five 34-pixel slots in a row at three quarters of the height. With a width of
				// 240, left is 37 and the slots start at 37, 71, 105, 139 and 173. The first tap
				// selects a slot and a second tap on the same slot confirms it.
				for (left = screenWidth / 2 - 86 + 3, slot = 0; slot < 5; slot++) {
					if (GameCanvas3.isInside(point, left + slot * 34, GameCanvas3.height * 3 / 4, 34, 34)) {
						if (menuIndex != slot) menuIndex = (byte) slot;
						else lookup(-6);
						return null;
					}
				}
			}
			if (actionType >= 0 && !GameCanvas3.ready) {
				Animation sprite = null;
				int index;
				for (index = 0; index < units.size(); index++) {
					// 10000 matches no actionType, so a unit outside the four modes below is
					// ignored.
					int mode = 10000;
					IconFactory unit = (IconFactory) units.elementAt(index);
					if (unit.spriteId != -1) sprite = IconFactory.getSprite(unit.spriteId);
					// Sprite 54 supplies the hit-box height when no sprite is found.
					if (sprite == null) sprite = IconFactory.getSprite(54);
					// Hit box 40 pixels wide, centred on homeX + 8, reaching one sprite height
					// above homeY.
					if (GameCanvas3.isInside(point, unit.homeX + 8 - 20, unit.homeY - sprite.maxHeight, 40, sprite.maxHeight)) {
						// Checked in order, so a non-enemy on side 0 counts as mode 1 even if it
						// is the player's own unit. Modes 2, 6 and 7 each depend on the checks
						// before them failing.
						if (unit.side == 0 && !unit.enemy) {
							mode = 1;
						} else if (unit.side == 1 && !unit.enemy) {
							mode = 2;
						} else if (unit.id == ownUnitId) { /* self */
							mode = 6;
						} else if (unit.side == 0 && unit.enemy) {
							mode = 7;
						}
						// The first tap on a valid unit moves the highlight to it; a second tap on
						// the same unit confirms through lookup(-6).
						if (mode == actionType) {
							if (targetIndex != index) {
								((IconFactory) units.elementAt(targetIndex)).selected = false;
								targetIndex = (byte) index;
								unit.selected = true;
							} else lookup(-6);
							return null;
						}
					}
				}
			}

			if (GameCanvas3.ready) {
				int width;
				width = GameCanvas3.width;
				// A tap on the auto-fight banner sends key 57 ('9'), which switches auto fight
				// off.
				if (GameCanvas3.isInside(point, width / 2 - 52, GameCanvas3.fontHeight, 104, 13)) {
					lookup(57);
					return null;
				}
			}
			if (GameCanvas3.handlePadTouch(this)) return null;
		} else if (GameCanvas3.lastPointer != null && menuIndex != -1) {
			int slot;
			int left;
			for (left = screenWidth / 2 - 86 + 3, slot = 0; slot < 5; slot++) {
				if (GameCanvas3.isInside(GameCanvas3.lastPointer, left + slot * 34, GameCanvas3.height * 3 / 4, 34, 34)) {
					if (GameCanvas3.pointerHoldTicks > 7) {
						lookup(-6);
						// Clearing lastPointer makes the hold confirm only once.
						GameCanvas3.lastPointer = null;
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Feeds each String in the vector to handleMessage, skipping array elements. A nonzero result
	 * removes the element, and the index stays put because the next element shifts into its place.
	 * A result of 0 leaves the element and moves on. A result of -2 keeps the element and returns
	 * -2 at once; other negative results remove it and return. Returns 0 after the whole vector is
	 * checked.
	 */
	public final byte choose(Vector vector) {
		int idx = 0;
		byte result = 0;

		while (idx < vector.size()) {
			Object element = vector.elementAt(idx);
			if (element.getClass().isArray()) {
				result = 0;
			} else {
				result = handleMessage((String) element);
			}

			if (result != 0) {
				if (vector.size() > idx && result != -2) {
					vector.removeElementAt(idx);
				}

				if (result < 0) return result;
			} else {
				++idx;
			}
		}

		return 0;
	}

	/**
	 * Paints one battle frame and advances per-frame timers. The order is background, all action
	 * packets, units, floating texts, HP bars, menu label, per-unit bubbles, and then the auto
	 * banner or the countdown and menu.
	 */
	public final void draw(Graphics g) {
		byte actionDoneCodes[];
		int r;
		int actionCount;
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas3.width, GameCanvas3.height);
		// Counts down only while auto fight is off; on reaching 0 it reopens the menu with a fresh
		// countdown.
		if (fadeTimer > 0 && !GameCanvas3.ready) {
			fadeTimer--;
			if (fadeTimer == 0) {
				menuIndex = 0;
				countdown = 25;
				showHpBars = true;
				fadeTimer = -1;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(background, 0, 0, 20);
		actionCount = actions.size();
		g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
		// Every unit is made visible again each frame, because playEffect hides a unit while its
		// animation sequence is drawn in its place.
		for (int k = 0; k < units.size(); k++) {
			IconFactory spr = (IconFactory) units.elementAt(k);
			spr.visible = true;
		}
		// All packets run first and finished ones are removed afterwards, from the back, so
		// indices stay valid during the pass.
		actionDoneCodes = new byte[actionCount];
		for (r = 0; r < actionCount; r++) {
			actionDoneCodes[r] = runAction(g, (ScriptCommand2) actions.elementAt(r));
		}

		for (r = actionCount - 1; r >= 0; r--) {
			if (actionDoneCodes[r] != 0) {
				actions.removeElementAt(r);
			}
		}
		drawUnits(g, units);

		for (r = bubbles.size() - 1; r >= 0; r--) {
			SlideEffect bubble;
			if ((bubble = (SlideEffect) bubbles.elementAt(r)).drawStep(g, GameCanvas3.tick)) {
				bubbles.removeElementAt(r);
			}
		}

		// HP bar drawn 8 pixels left of the unit; hpDelta is cleared once hitTimer runs out.
		for(int index = 0; index < units.size(); ++index) {
			IconFactory unit = (IconFactory)units.elementAt(index);
			int x = unit.x - 8;
			int y = unit.y;

			if(unit.hitTimer > 0) {
				unit.hitTimer--;
			} else {
				unit.hpDelta = 0;
			}

			if(showHpBars) {
				if(bloodImage == null) {
					bloodImage = GameCanvas3.loadImage("blood");
				}

				// The blood sheet holds a 22x7 frame and, 22 pixels further right, the fill
				// colour. Each bar clips that fill to (value + 4) / 5 pixels, so 100 gives 20, 7
				// gives 2 and 0 gives nothing. Units with animState 1 fill from the left, all
				// others from the right.
				g.setClip(x - 1, y, 22, 7);
				g.drawImage(bloodImage, x - 1, y, 20);
				if(unit.animState == 1) {
					g.setClip(x + 1, y + 1, (unit.hpCurrent + 4) / 5, 2);
				} else {
					g.setClip(x + (20 - (unit.hpCurrent + 4) / 5), y + 1, (unit.hpCurrent + 4) / 5, 2);
				}

				g.drawImage(bloodImage, x - 22, y, 20);
				// Image drawing ignores the colour set here; the second bar at y + 4 shows hpMax
				// the same way.
				g.setColor(255);
				if(unit.animState == 1) {
					g.setClip(x + 1, y + 4, (unit.hpMax + 4) / 5, 2);
				} else {
					g.setClip(x + (20 - (unit.hpMax + 4) / 5), y + 4, (unit.hpMax + 4) / 5, 2);
				}

				g.drawImage(bloodImage, x - 22, y, 20);
			}
		}

		// The label is drawn twice, in black one pixel lower right and then in white, which gives
		// a shadow. Anchor 17 is HCENTER|TOP.
		if(menuIndex >= 0) {
			byte i = 0;
			if(menuOpen) {
				i = (byte)(menuLabels[menuIndex].length - 1);
			}

			g.setColor(0);
			g.drawString(menuLabels[menuIndex][i], screenWidth >> 1, screenHeight / 4, 17);
			g.setColor(16777215);
			g.drawString(menuLabels[menuIndex][i], (screenWidth >> 1) - 1, screenHeight / 4 - 1, 17);
		}

		// Emotion bubbles above units. Each one is clamped to between 5 and width - bubbleWidth -
		// 9 pixels, counts bubbleTimer down, and is dropped when the timer ends.
		for(r = 0; r < units.size(); ++r) {
			IconFactory unit = (IconFactory)units.elementAt(r);
			int baseY = unit.y - 16;
			if(unit.bubbles != null && unit.bubbleTimer > 0) {
				int bubbleWidth = unit.bubbles[0].width;
				int bubbleX = unit.x - bubbleWidth / 2 + 8;
				// A bubbleX above -1 pins the bubble to the stored point instead of following the
				// unit.
				if(unit.bubbleX > -1) {
					bubbleX = unit.bubbleX;
					baseY = unit.bubbleY;
				}

				if(bubbleX < 5) {
					bubbleX = 5;
				}

				if(bubbleX > GameCanvas3.width - bubbleWidth - 9) {
					bubbleX = GameCanvas3.width - bubbleWidth - 9;
				}

				--unit.bubbleTimer;
				g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
				int bubbleHeight;
				// One line uses its own height, while two lines use a fixed height of (fontHeight
				// + 4) * 2.
				if(unit.bubbles[1] == null) {
					bubbleHeight = unit.bubbles[0].height;
				} else {
					bubbleHeight = (GameCanvas3.fontHeight + 4) * 2;
				}

				g.setColor(16777215);
				g.fillRoundRect(bubbleX - 4, baseY - unit.spriteHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
				g.setColor(0);
				g.drawRoundRect(bubbleX - 4, baseY - unit.spriteHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
				int offset = 0;

				for(int line = 0; line < 2 && unit.bubbles[line] != null; ++line) {
					unit.bubbles[line].draw(g, 16777215, bubbleX, baseY - unit.spriteHeight - 0 - bubbleHeight + offset, false);
					offset += unit.bubbles[line].height;
				}

				// arrow under the bubble, kept within its edges
				int pointerX;
				// For example, with bubbleX 100 and width 60, the arrow stays between x = 120 and
				// x = 140 wherever the unit stands.
				if((pointerX = unit.x + 8) < bubbleX + 20) {
					pointerX = bubbleX + 20;
				} else if(pointerX > bubbleX + bubbleWidth - 20) {
					pointerX = bubbleX + bubbleWidth - 20;
				}

				if(statusImage == null) {
					statusImage = GameCanvas3.loadImage("sa");
				}

				g.drawImage(statusImage, pointerX, baseY - unit.spriteHeight - 0, 17);
			} else {
				unit.bubbles = null;
				// Units with no active bubble draw their effect instead, when effectType is 0 or
				// more.
				if(unit.effectType >= 0) {
					unit.drawAt(g, unit.x, baseY - unit.spriteHeight);
				}
			}
		}

		if(GameCanvas3.ready) {
			g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
			if(autoImage == null) {
				autoImage = GameCanvas3.loadImage("auto");
			}

			g.drawImage(autoImage, GameCanvas3.width / 2 - 52, GameCanvas3.fontHeight, 20);
		} else {
			if(countdown >= 0) {
				// Countdown icon cycles through frames 36 to 39 with the tick; 25 lasts about 260
				// ticks before it passes below zero.
				GameCanvas3.instance.drawIcon(g, screenWidth / 2 - 17, screenHeight - 16, 36 + GameCanvas3.tick % 4);
				GameCanvas3.instance.drawNumberString(g, screenWidth / 2, screenHeight - 13, String.valueOf(countdown), 0, -1);
				if(GameCanvas3.tick % 10 == 0) {
					--countdown;
				}

				if(countdown < 0) {
					clearTargets();
				}
			}

			// Bounds check so drawPortrait only gets a valid slot.
			if(menuIndex >= 0 && menuIndex <= 4) {
				drawPortrait(g, screenWidth / 2 - 80, GameCanvas3.height * 3 / 4, menuIndex);
				GameCanvas3.instance.drawFooterLabels(g, "\u786e\u5b9a", null, false);
				if(ownPetCount > 0 && (userControlled || menuOpen)) {
					GameCanvas3.drawColoredText(g, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215, 20);
				}
			}

			if(actionType >= 0) {
				GameCanvas3.instance.drawFooterLabels(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
			}

			// Modes 2 and 11 show the target prompt text.
			if(actionType == 2 || actionType == 11) {
				GameCanvas3.drawColoredText(g, 0, 0, "\u8bf7\u9009\u62e9\u76ee\u6807", 16777215, 20);
			}

			// Round label centred by measuring its full string with the current font.
			GameCanvas3.drawColoredText(g, (GameCanvas3.width - GameCanvas3.font.stringWidth("\u7b2c" + roundNumber + "\u56de\u5408")) / 2, 0, "\u7b2c" + roundNumber + "\u56de\u5408", 16777215, 20);
		}
	}

	/**
	 * Draws each visible unit's name with a shadow, then its sprite and, when selected, a marker
	 * and a coloured name. A unit without a sprite shows only its name.
	 */
	private static void drawUnits(Graphics g, Vector units) {
		for(int i = 0; i < units.size(); ++i) {
			IconFactory unit = (IconFactory)units.elementAt(i);
			int x = unit.x;
			int y = unit.y;
			if(unit.visible) {
				if(!GameCanvas3.paused) {
					g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
					g.setColor(0);
					g.drawString(unit.nameLabels[0], x + 1, unit.y - unit.spriteHeight - GameCanvas3.fontHeight, 17);
					g.setColor(16777215);
					g.drawString(unit.nameLabels[0], x, unit.y - unit.spriteHeight - GameCanvas3.fontHeight - 1, 17);
				}

				Animation sprt = null;
				if(unit.spriteId != -1) {
					sprt = IconFactory.getSprite(unit.spriteId);
				}

				if(sprt == null) {
					continue;
				}

				// Enemy-flagged units are forced to frame 14 when their id is below 20, and to
				// frame 13 otherwise.
				if(unit.enemy) {
					if(unit.id < 20) {
						unit.animFrame = 14;
					} else {
						unit.animFrame = 13;
					}
				}

				// Stores the sprite height, which bubbles, HP bars and hit boxes use later.
				unit.spriteHeight = sprt.maxHeight;
				sprt.draw(g, unit.animFrames, x, y, unit.animFrame, GameCanvas3.tick);
				// The marker sits 20 pixels in front of or behind the unit depending on animState;
				// icons 40 and 41 are chosen from side and facing.
				if(unit.animState == 1) {
					x = x + 20;
				} else {
					x = x - 20;
				}

				int markerY = y - unit.spriteHeight / 2;
				if(unit.selected) {
					markerY -= 2;
					if(unit.side == 0) {
						if(unit.animState == 1) {
							GameCanvas3.instance.drawIcon(g, x + 10, markerY, 40);
						} else {
							GameCanvas3.instance.drawIcon(g, x + 10, markerY, 41);
						}
					} else if(unit.animState == 0) {
						GameCanvas3.instance.drawIcon(g, x, markerY, 41);
					} else {
						GameCanvas3.instance.drawIcon(g, x, markerY, 40);
					}
				}

				if(unit.selected) {
					int posX = unit.x;
					int labelY = unit.y - unit.spriteHeight - GameCanvas3.fontHeight - 10;
					GameCanvas3.drawColoredText(g, posX + 1, labelY + 10, unit.nameLabels[0], 0, 17);
					GameCanvas3.drawColoredText(g, posX, labelY + 9, unit.nameLabels[0], unit.labelColors[0], 17);
				}
			}
		}

	}

	/**
	 * Clears every selection, then searches from targetIndex in the given direction for a unit
	 * that matchesTarget accepts, wrapping around. For example, with 5 units, targetIndex 3 and
	 * forward, it tests 4 and then 0 to 3, so the current target wins only if nothing else
	 * matches. Returns null with nothing selected when no unit matches; mode 8 always returns
	 * null.
	 */
	private IconFactory selectTarget(int mode, boolean forward) {
		if(mode == 8) {
			return null;
		}

		int size = this.units.size();

		for(int index = 0; index < size; ++index) {
			IconFactory unit = (IconFactory)this.units.elementAt(index);
			unit.selected = false;
		}

		if(mode == 8) {
			this.units.elementAt(this.targetIndex);
			int next;
			if((next = this.targetIndex + 1) < size) {
				IconFactory unit = (IconFactory)this.units.elementAt(next);
				this.targetIndex = (byte)next;
				unit.selected = true;
				return unit;
			}

			if(0 <= this.targetIndex) {
				IconFactory unit = (IconFactory)this.units.elementAt(0);
				this.targetIndex = 0;
				unit.selected = true;
				return unit;
			}
		}

		IconFactory candidate;
		int index;
		if(forward) {
			for(index = this.targetIndex + 1; index < size; ++index) {
				candidate = (IconFactory)this.units.elementAt(index);
				if(this.matchesTarget(mode, candidate)) {
					this.targetIndex = (byte)index;
					candidate.selected = true;
					return candidate;
				}
			}

			for(index = 0; index <= this.targetIndex; ++index) {
				candidate = (IconFactory)this.units.elementAt(index);
				if(this.matchesTarget(mode, candidate)) {
					this.targetIndex = (byte)index;
					candidate.selected = true;
					return candidate;
				}
			}
		} else {
			for(index = this.targetIndex - 1; index >= 0; --index) {
				candidate = (IconFactory)this.units.elementAt(index);
				if(this.matchesTarget(mode, candidate)) {
					this.targetIndex = (byte)index;
					candidate.selected = true;
					return candidate;
				}
			}

			for(index = size - 1; index >= this.targetIndex; --index) {
				candidate = (IconFactory)this.units.elementAt(index);
				if(this.matchesTarget(mode, candidate)) {
					this.targetIndex = (byte)index;
					candidate.selected = true;
					return candidate;
				}
			}
		}

		return null;
	}

	/**
	 * Mode table. Modes 1 and 3 match non-enemies on side 0, and modes 2 and 4 non-enemies on side
	 * 1. Mode 5 matches any non-enemy, 6 the own unit, 7 and 9 enemies on sides 0 and 1, 10 and 11
	 * any unit on that side, and 12 every unit. Mode 8 and unknown modes match none.
	 */
	private boolean matchesTarget(int mode, IconFactory unit) {
		switch (mode) {
		case 0:
			if (unit.id == ownUnitId + 3)
				return true;
			break;
		case 1:
			if (unit.side == 0 && !unit.enemy)
				return true;
			break;
		case 2:
			if (unit.side == 1 && !unit.enemy)
				return true;
			break;
		case 3:
			if (unit.side == 0 && !unit.enemy)
				return true;
			break;
		case 4:
			if (unit.side == 1 && !unit.enemy)
				return true;
			break;
		case 5:
			if (!unit.enemy)
				return true;
			break;
		case 6:
			if (unit.id == ownUnitId)/* self */
				return true;
			break;
		case 7:
			if (unit.side == 0 && unit.enemy)
				return true;
			break;
		case 9:
			if (unit.side == 1 && unit.enemy)
				return true;
			break;
		case 10:
			if (unit.side == 0)
				return true;
			break;
		case 11:
			if (unit.side == 1)
				return true;
			break;
		case 12:
			return true;
		case 8:
			break;
		}
		return false;
	}

	/**
	 * Plays one packet for the current frame. It returns 0 while the packet is pending or running,
	 * 1 when finished and 2 after a round end; draw drops the packet on any nonzero result.
	 * cmdIndex is the start tick and fr counts the frames since then.
	 */
	private byte runAction(Graphics g, ScriptCommand2 packet) {
		if (GameCanvas3.tick < packet.cmdIndex)
			return 0;
		int fr = GameCanvas3.tick - packet.cmdIndex;
		IconFactory meleeOwner;

		// Type '0' is an action in place. The unit steps 8 pixels over the first two frames,
		// against its facing, and settles 16 pixels from home from frame 4. The add* calls null
		// their packet field, so each text is added only once although this runs every frame.
		if (packet.type == '0') {
			meleeOwner = findUnitById(packet.index);
			if (fr < 2) {
				if (meleeOwner.animState == 1)
					meleeOwner.x -= 8;
				else
					meleeOwner.x += 8;
			}
			if (packet.bgColor != null)
				addSpeechBubble(meleeOwner, packet);
			if (packet.bgName != null)
				addShoutBubble(meleeOwner, packet);
			if (packet.dialogText != null)
				addImageBubble(meleeOwner, packet);
			if (fr >= 4) {
				// animState 1 gives +16 and 0 gives -16.
				meleeOwner.x = meleeOwner.homeX + (meleeOwner.animState * 2 - 1) * 16;
				meleeOwner.y = meleeOwner.homeY;
			}
			// With a unit animation it ends when playEffect finishes; without one it ends after 2
			// frames.
			if (packet.dialogSpeed != -1) {
				if (playEffect(g, packet, meleeOwner.x, meleeOwner.y, meleeOwner.x, meleeOwner.y, packet.cmdIndex, GameCanvas3.tick) > 0)
					return 1;
			} else if (fr >= 2)
				return 1;
		} else if (packet.type == '1') {
			IconFactory meleeOwner1 = findUnitById(packet.index);
			IconFactory meleeTarget = findUnitById(packet.targetID);
			if (fr < 4) {
				meleeOwner1.x += (meleeTarget.x - meleeOwner1.x) / 4;
				meleeOwner1.y += (meleeTarget.y - meleeOwner1.y) / 4;
			} else {
				if (meleeOwner1.side == 0)
					meleeOwner1.x = meleeTarget.x - 4;
				else
					meleeOwner1.x = meleeTarget.x + 4;
				meleeOwner1.y = meleeTarget.y;
			}
			if (packet.dialogText != null)
				addCenterBubble(meleeOwner1, packet);
			if (fr > 4) {
				// Side 0 gives +16 and side 1 gives -16.
				meleeOwner1.x = meleeOwner1.homeX + (meleeOwner1.side * -2 + 1) * 16;
				meleeOwner1.y = meleeOwner1.homeY;
				return 1;
			}
		} else if (packet.type == '2') {
			meleeOwner = findUnitById(packet.index);
			if (packet.dialogText != null)
				addImageBubble(meleeOwner, packet);
			// The speech text in this type waits until frame 3.
			if (fr > 2 && packet.bgColor != null)
				addSpeechBubble(meleeOwner, packet);
			if (packet.bgName != null)
				addShoutBubble(meleeOwner, packet);
			if (playEffect(g, packet, meleeOwner.x, meleeOwner.y, meleeOwner.x, meleeOwner.y, packet.cmdIndex, GameCanvas3.tick) > 0)
				return 1;
		} else if (packet.type == '3') {
			meleeOwner = findUnitById(packet.index);
			int ownerX = meleeOwner.x;
			int ownerY = meleeOwner.y;
			int targetX;
			int targetY;
			if (packet.targetID == -1) {
				if (meleeOwner.side == 0)
					targetX = 32;
				else
					targetX = screenWidth - 32;
				ownerY = targetY = screenHeight / 2;
			} else if (packet.targetID == 0) {
				if (meleeOwner.side == 0)
					targetX = screenWidth - 32;
				else
					targetX = 32;
				ownerY = targetY = screenHeight / 2;
			} else {
				IconFactory target = findUnitById(packet.targetID);
				targetX = target.x;
				targetY = target.y;
			}
			if (packet.dialogText != null)
				addCenterBubble(meleeOwner, packet);
			if (playEffect(g, packet, ownerX, ownerY, targetX, targetY, packet.cmdIndex, GameCanvas3.tick) > 0)
				return 1;
		} else if (packet.type == '4') {
			// Types '4' and '5' set or clear the enemy flag; '5' also puts back the standing frame
			// for the unit's facing.
			meleeOwner = findUnitById(packet.index);
			meleeOwner.enemy = true;
			return 1;
		} else if (packet.type == '5') {
			meleeOwner = findUnitById(packet.index);
			meleeOwner.enemy = false;
			if (meleeOwner.animState == 0)
				meleeOwner.animFrame = 1;
			else
				meleeOwner.animFrame = 3;
			return 1;
		} else if (packet.type == '6') {
			meleeOwner = findUnitById(packet.index);
			if (meleeOwner != null)
				meleeOwner.x = meleeOwner.homeX + 16 * (meleeOwner.side * 2 - 1);
			return 1;
		} else if (packet.type == '7') {
			// Types '7' and '8' finish at once: '7' shows a banner and '8' hands its text to the
			// message queue.
			addBanner(packet);
			packet.dialogText = null;
			return 1;
		} else if (packet.type == '8') {
			GameCanvas3.pendingMessages.addElement(packet.dialogText);
			packet.dialogText = null;
			return 1;
		} else if (packet.type == '9') {
			// Round end: the round number goes up, every unit snaps home and "eft " is sent.
			// Unless fightEnded is set, the menu reopens after 6 frames through fadeTimer.
			roundNumber++;
			int size = units.size();
			for (int index = 0; index < size; index++) {
				IconFactory unit = (IconFactory) units.elementAt(index);
				unit.x = unit.homeX;
				unit.y = unit.homeY;
			}
			if (!fightEnded) {
				fadeTimer = 6;
				showHpBars = true;
			}
			GameCanvas3.sendCommand("eft ");
			return 2;
		} else if (packet.type == 'a') {
			// tile the effect over the whole screen, centred
			int columns = GameCanvas3.width / packet.startFrame;
			int rows = GameCanvas3.height / packet.startFrame;
			int left = GameCanvas3.width - columns * packet.startFrame >> 1;
			int top = GameCanvas3.height - rows * packet.startFrame >> 1;
			int result = 0;
			for (int column = 0; column < columns; column++) {
				for (int row = 0; row < rows; row++) {
					result |= playEffect(g, packet, left + column * packet.startFrame, top + row * packet.startFrame + packet.startFrame, left + column * packet.startFrame, top + row
							* packet.startFrame + packet.startFrame, packet.cmdIndex, GameCanvas3.tick);
				}
			}
			if (result > 0)
				return 1;
		} else if (packet.type == 'b') {
			// On the start tick the packet's grid coordinates are replaced with pixels, so later
			// frames reuse them as they are.
			if (GameCanvas3.tick == packet.cmdIndex) {
				int[] position = computePosition(packet.tileIndexA, packet.tileIndexB);
				packet.tileIndexA = position[0];
				packet.tileIndexB = position[1];
			}
			if (playEffect(g, packet, packet.tileIndexA, packet.tileIndexB, packet.tileIndexA, packet.tileIndexB, packet.cmdIndex, GameCanvas3.tick) > 0)
				return 1;
		} else if (packet.type == 'c') {
			return 1;
		} else if (packet.type == 's') {
			int[] position = computePosition(packet.tileIndexA, packet.tileIndexB);
			addTextAt(packet, position[0], position[1]);
			return 1;
		} else if (packet.type == 'z') {
			findUnitById(packet.index);
			int separator;
			if ((separator = packet.dialogText.indexOf("\u001e")) > 0) {
				packet.dialogText.substring(0, separator);
				Integer.parseInt(packet.dialogText.substring(separator + 1), 16);
			}
			return 1;
		} else if (packet.type == 'x') {
			// Type 'x' moves a unit to a computed point over extraParam frames, which must be
			// nonzero. The step comes from integer division, so the unit snaps exactly at the end;
			// for example, a gap of 50 over 4 frames moves 12 per frame, then snaps from 48 to 50.
			meleeOwner = findUnitById(packet.index);
			int[] position = computePosition(packet.tileIndexA, packet.tileIndexB);
			Animation sprt = IconFactory.getSprite(meleeOwner.spriteId);
			if (sprt != null)
				meleeOwner.spriteHeight = sprt.maxHeight;
			else {
				meleeOwner.spriteWidth = 0;
				meleeOwner.spriteHeight = 0;
			}
			// Offsets match createUnit's placement: half the sprite width minus 8 across, and half
			// the sprite height down.
			position[0] = position[0] + meleeOwner.spriteWidth / 2 - 8;
			position[1] = position[1] + (meleeOwner.spriteHeight + 1) / 2;
			if (packet.cmdIndex == GameCanvas3.tick) {
				meleeOwner.stepX = (position[0] - meleeOwner.x) / packet.extraParam;
				meleeOwner.stepY = (position[1] - meleeOwner.y) / packet.extraParam;
			}
			// A letter picks a walking frame from the sprite; anything else is read as a frame
			// number.
			if (packet.compareCmd.charAt(0) >= 'a' && packet.compareCmd.charAt(0) <= 'z') {
				if (sprt != null)
					switch (packet.compareCmd.charAt(0)) {
					case 'd':
						meleeOwner.animFrame = 4;
						break;
					case 'l':
						meleeOwner.animFrame = 2;
						break;
					case 'r':
						meleeOwner.animFrame = 4;
						break;
					case 'u':
						meleeOwner.animFrame = 4;
						break;
					}
			} else
				meleeOwner.animFrame = (byte) Integer.parseInt(packet.compareCmd);
			if (GameCanvas3.tick >= packet.cmdIndex + packet.extraParam) {
				meleeOwner.x = position[0];
				meleeOwner.y = position[1];
				// On arrival, frame 6 becomes 1 and 5 becomes 3, and any other frame drops by one.
				if (meleeOwner.animFrame == 6)
					meleeOwner.animFrame = 1;
				else if (meleeOwner.animFrame == 5)
					meleeOwner.animFrame = 3;
				else
					meleeOwner.animFrame--;
				return 1;
			}
			// Enemy-flagged units don't step each frame but still snap to the end point.
			if (!meleeOwner.enemy) {
				meleeOwner.x += meleeOwner.stepX;
				meleeOwner.y += meleeOwner.stepY;
			}
		} else if (packet.type == 'r') {
			// Type 'r' walks one unit, or every unit when index is negative, back home over
			// extraParam frames, then restores each restoreFrame.
			Vector targets = new Vector();
			targets.removeAllElements();
			if (packet.index > -1)
				targets.addElement(findUnitById(packet.index));
			else
				targets = units;
			for (int index = 0; index < targets.size(); index++) {
				IconFactory unit = (IconFactory) targets.elementAt(index);
				if (packet.cmdIndex == GameCanvas3.tick) {
					unit.stepX = (unit.homeX - unit.x) / packet.extraParam;
					unit.stepY = (unit.homeY - unit.y) / packet.extraParam;
					if (IconFactory.getSprite(unit.spriteId) != null) {
						if (unit.side == 0)
							unit.animFrame = 1;
						else
							unit.animFrame = 3;
					}
				}
				if (GameCanvas3.tick >= packet.cmdIndex + packet.extraParam) {
					unit.x = unit.homeX;
					unit.y = unit.homeY;
					unit.animFrame = (byte) unit.restoreFrame;
					continue;
				}
				unit.x += unit.stepX;
				unit.y += unit.stepY;
			}
			if (GameCanvas3.tick >= packet.cmdIndex + packet.extraParam)
				return 1;
		} else if (packet.type == 'y') {
			// Type 'y' only adds text bubbles and returns 0.
			meleeOwner = findUnitById(packet.index);
			if (packet.bgColor != null)
				addSpeechBubble(meleeOwner, packet);
			if (packet.bgName != null)
				addShoutBubble(meleeOwner, packet);
		} else if (packet.type == 'q') {
			// Type 'q' starts the screen shake at once, for tileIndexA frames.
			GameCanvas3.shakeDelay = 0;
			GameCanvas3.shakeFrames = packet.tileIndexA;
			return 1;
		} else if (packet.type == 'e') {
			// Types 'e' and 'h' turn the text back into <r>emotion or <r>effect messages for
			// handleMessage.
			GameCanvas3.pendingMessages.addElement("<r>emotion " + packet.dialogText);
			return 1;
		} else if (packet.type == 'h') {
			GameCanvas3.pendingMessages.addElement("<r>effect " + packet.dialogText);
			return 1;
		}
		return 0;
	}

	/**
	 * Draws one frame of an effect moving from (fromX, fromY) to (toX, toY), starting at tick
	 * timeout. It returns -1 before the start, 1 once frame passes the length and 0 while drawing.
	 * The length is 4 unless the unit has an animation sequence; then it is the longer of the unit
	 * and effect sequences.
	 */
	private static byte playEffect(Graphics g, ScriptCommand2 packet, int fromX, int fromY, int toX, int toY, int timeout, int tick) {
		int frame = tick - timeout;
		if (frame < 0) return -1;

		int length = 4;
		int effectFrames = 0;
		int unitFrames = 0;
		IconFactory unit = null;
		Animation unitSprite = null;
		Animation effectSprite = null;
		if (packet.dialogSpeed != -1 && (unitSprite = IconFactory.getSprite((unit = findUnitById(packet.index)).spriteId)) != null) {
			unitFrames = unitSprite.sequences[packet.dialogSpeed].length;
		}
		if (packet.frameTimer != -1 && (effectSprite = IconFactory.getSprite(packet.frameTimer)) != null) {
			effectFrames = effectSprite.sequences[packet.speakerXOffset].length;
		}
		if (unitFrames > 0) length = unitFrames > effectFrames ? unitFrames : effectFrames;
		if (frame > length) return 1;
		int drawX;
		int drawY;
		if (frame != length) {
			// Each frame sits 1/(length - frame) of the way from the start, not from the last
			// point. With length 4 and a move from 0 to 100, frames 0 to 4 draw at 25, 33, 50, 100
			// and 100.
			drawX = (toX - fromX) / (length - frame) + fromX;
			drawY = (toY - fromY) / (length - frame) + fromY;
		} else {
			drawX = toX;
			drawY = toY;
		}
		if (unitSprite != null && unitFrames > frame) {
			unitSprite.draw(g, unit.animFrames, drawX, drawY, packet.dialogSpeed, frame);
			// The unit is hidden while its own sequence is drawn, so only the animated copy shows.
			unit.visible = false;
		}
		if (effectSprite != null && effectFrames > frame) effectSprite.draw(g, null, drawX, drawY, packet.speakerXOffset, frame);
		return 0;
	}

	/**
	 * Reads bgColor as "number|path", or just a number with a random path from 0 to 2, and floats
	 * it above the owner. The number, minus any leading '+', is added to hpDelta, and hitTimer
	 * keeps that total for 15 frames. The text has to parse as an integer.
	 */
	private void addSpeechBubble(IconFactory owner, ScriptCommand2 packet) {
		SlideEffect bubble = new SlideEffect();
		bubble.textStyle = 2;
		int separator = packet.bgColor.indexOf('|');
		if (separator == -1) {
			bubble.text = packet.bgColor;
			bubble.path = (byte) (Math.abs(GameCanvas3.random.nextInt()) % 3);
		} else {
			bubble.text = packet.bgColor.substring(0, separator);
			bubble.path = Byte.parseByte(packet.bgColor.substring(separator + 1, packet.bgColor.length()));
		}
		bubble.step = 0;
		bubble.forward = owner.side == 0;
		bubble.x = owner.x - 8;
		bubble.y = owner.y - owner.spriteHeight - 8;
		bubble.targetY = bubble.y - 4;
		bubble.targetX = bubble.x;
		bubble.moving = 2;
		bubbles.addElement(bubble);
		// Nulling the field stops runAction from adding the bubble again on later frames.
		packet.bgColor = null;
		owner.hitTimer = 15;
		if (bubble.text.charAt(0) == '+') bubble.text = bubble.text.substring(1);
		owner.hpDelta += Integer.parseInt(bubble.text);
	}

	/**
	 * Same layout as addSpeechBubble, using bgName and text style 1, but with no change to HP
	 * values.
	 */
	private void addShoutBubble(IconFactory unit, ScriptCommand2 packet) {
		SlideEffect bubble = new SlideEffect();
		bubble.textStyle = 1;
		int separator;
		if ((separator = packet.bgName.indexOf('|')) == -1) {
			bubble.text = packet.bgName;
			bubble.path = (byte) (Math.abs(GameCanvas3.random.nextInt()) % 3);
		} else {
			bubble.text = packet.bgName.substring(0, separator);
			bubble.path = Byte.parseByte(packet.bgName.substring(separator + 1, packet.bgName.length()));
		}
		bubble.step = 0;
		bubble.forward = unit.side == 0;
		bubble.x = unit.x - 8;
		bubble.y = unit.y - unit.spriteHeight - 8;
		bubble.targetY = bubble.y - 4;
		bubble.targetX = bubble.x;
		bubble.moving = 2;
		bubbles.addElement(bubble);
		packet.bgName = null;
	}

	/**
	 * Wraps dialogText and pins it at the left edge for side 0, or against the right edge for side
	 * 1. getWidth has to run first so width is known.
	 */
	private void addImageBubble(IconFactory unit, ScriptCommand2 packet) {
		SlideEffect bubble = new SlideEffect();
		bubble.item = new MenuItem3();
		bubble.item.wrap(packet.dialogText, 0, 1000, '9', '9');
		bubble.getWidth();
		if (unit.side == 0) {
			bubble.x = 0;
		} else {
			bubble.x = GameCanvas3.width - bubble.width - 10;
		}

		bubble.y = unit.y - unit.spriteHeight;
		bubble.step = 4;
		bubbles.addElement(bubble);
		packet.dialogText = null;
	}

	/**
	 * Sets up a text that moves from one third to two thirds across the screen, toward the other
	 * side. With a width of 240 it runs from 80 to 160 for side 0, and back for side 1.
	 */
	private void addCenterBubble(IconFactory unit, ScriptCommand2 packet) {
		SlideEffect bubble = new SlideEffect();
		bubble.item = new MenuItem3();
		bubble.item.wrap(packet.dialogText, 0, 1000, '9', '9');
		bubble.getWidth();
		if (unit.side == 0) {
			bubble.x = screenWidth / 3;
			bubble.targetX = screenWidth / 3 * 2;
		} else {
			bubble.x = screenWidth / 3 * 2;
			bubble.targetX = screenWidth / 3;
		}

		bubble.moving = 3;
		bubble.step = 4;
		bubbles.addElement(bubble);
		packet.dialogText = null;
	}

	/**
	 * Still text centred across the screen at a quarter of its height; its step comes from the
	 * packet's extraParam.
	 */
	private void addBanner(ScriptCommand2 packet) {
		SlideEffect banner = new SlideEffect();
		banner.item = new MenuItem3();
		banner.item.wrap(packet.dialogText, 0, 1000, '9', '9');
		banner.getWidth();
		banner.x = screenWidth / 2 - banner.width / 2;
		banner.targetX = banner.x;
		banner.y = screenHeight / 4;
		banner.targetY = banner.y;
		banner.moving = 0;
		banner.step = packet.extraParam;
		bubbles.addElement(banner);
		packet.dialogText = null;
	}

	/* a negative column gives a point on the unit whose id is passed as row */
	private static int[] computePosition(int column, int row) {
		// Columns 0 to 21 give the centre of grid cell (column, row), and columns 22 to 43 give
		// the top-left corner of cell (column - 22, row - 26). Columns from 44 up return (0, 0).
		// For example, with cellWidth 10 and gridX 10, column 3 gives x = 10 + 30 + 5 = 45.
		int[] position = new int[2];
		if (column < 0) {
			IconFactory unit = findUnitById(row);
			position[0] = unit.x;
			// Column -1 gives the middle of the sprite above the unit's y, -2 gives y itself, and
			// any other negative column gives half a sprite height below.
			if (column == -1) {
				position[1] = unit.y - unit.spriteHeight / 2;
			} else if (column == -2) {
				position[1] = unit.y;
			} else {
				position[1] = unit.y + unit.spriteHeight / 2;
			}
		} else if (column < 22) {
			position[0] = gridX + cellWidth * column + (cellWidth >> 1);
			position[1] = gridY + cellHeight * row + (cellHeight >> 1);
		} else if (column < 44) {
			position[0] = gridX + cellWidth * (column - 22);
			position[1] = gridY + cellHeight * (row - 26);
		}
		return position;
	}

	private void addTextAt(ScriptCommand2 packet, int x, int y) {
		SlideEffect label = new SlideEffect();
		label.item = new MenuItem3();
		label.item.wrap(packet.dialogText, 0, 1000, '9', '9');
		label.getWidth();
		label.x = x - (label.width >> 1);
		label.y = y - (GameCanvas3.fontHeight >> 1);
		label.targetX = label.x;
		label.targetY = label.y;
		label.moving = 0;
		label.step = 4;
		bubbles.addElement(label);
		packet.dialogText = null;
	}

	/**
	 * Linear search by id. When no id matches, the loop ends on the last unit, so that unit is
	 * returned; null comes back only when the list is empty.
	 */
	private static IconFactory findUnitById(int id) {
		IconFactory unit = null;
		int size = units.size();

		for (int i = 0; i < size; ++i) {
			unit = (IconFactory) units.elementAt(i);
			if (id == unit.id)
				break;
		}

		return unit;
	}

	/**
	 * A userControlled player always gets the menu back at slot 0. Otherwise the call toggles: an
	 * open menu is marked closed without changing menuIndex, and a closed one opens when there are
	 * pets.
	 */
	private void openMainMenu() {
		if ((userControlled)) {
			actionText = null;
			menuIndex = 0;
			menuOpen = true;
		} else if (menuOpen) {
			menuOpen = false;
		} else 
		if (ownPetCount > 0)  { /* we do not display this menu when zero pets in our team */
			actionText = null;
			menuIndex = 0;
			menuOpen = true;
		}
	}

	/**
	 * Ends target choice and removes every highlight.
	 */
	private void clearTargets() {
		actionType = -1;
		int size = units.size();
		for (int i = 0; i < size; ++i) {
			IconFactory unit = (IconFactory) units.elementAt(i);
			unit.selected = false;
		}
	}

	/**
	 * Applies one server message. It returns 1 when handled, so choose removes it, and 0 when not
	 * handled or when it has to stay queued. It returns -2 after leaving the battle for a StoryMap
	 * on <r>walk or <r>follow.
	 */
	private byte handleMessage(String command) {
		byte arrangeResult = 1;
		/* parse command */
		if (command.startsWith("<r>act")) {
			showHpBars = false;
			GameCanvas3.messageTimer = -1;
			menuIndex = -1;
			countdown = -1;
			ScriptCommand2 packet = new ScriptCommand2();
			packet.parse(command, GameCanvas3.tick);
			actions.addElement(packet);
			if (actionType != -1) {
				clearTargets();
			}
		} else if (command.equals("<r>fight")) {
			countdown = 25;
			if (!GameCanvas3.ready) {
				menuIndex = 0;
				showHpBars = true;
			}
		} else if (command.startsWith("<r>fmenu")) {
			if (!GameCanvas3.ready) {
				menuIndex = 0;
				showHpBars = true;
			}
			GameCanvas3.screenStack.removeAllElements();
		} else if (command.startsWith("<r>cnt")) {
			GameCanvas3.inputLocked = false;
			GameCanvas3.messageTimer = -1;
			GameCanvas3.instance.overlay.active = false;
		} else if (command.startsWith("<r>select")) {
			// The mode is the digits between "<r>select" and the first comma; for example,
			// "<r>select2,attack" gives mode 2 and actionText "attack ".
			actionType = Byte.parseByte(command.substring(9, command.indexOf(",")));
			// Mode 8 needs no choice: the command goes at once to the unit at index 0, and the
			// menu is reopened.
			if (actionType == 8) {
				actionText = command.substring(11) + " ";
				showHpBars = true;
				targetIndex = 0;
				IconFactory target = (IconFactory) units.elementAt(targetIndex);
				GameCanvas3.sendCommand(actionText + target.id);
				clearTargets();
				showHpBars = false;
				GameCanvas3.screenStack.removeAllElements();
				openMainMenu();
			} else {
				int comma;
				if ((comma = command.indexOf(",")) == -1) {
					actionText = command.substring(11) + " ";
				} else {
					actionText = command.substring(comma + 1) + " ";
				}
				showHpBars = true;
				targetIndex = 0;
				// When no unit fits the mode, the menu returns to slot 0 and a message is queued.
				if (selectTarget(actionType, true) == null) {
					menuIndex = 0;
					actionText = null;
					GameCanvas3.pendingMessages.addElement("<pmg>没有合适的对象");
				}
			}
		} else {
			IconFactory unit;
			if (command.startsWith("<r>step")) {
				// The id follows "<r>step" and one separator character; non-enemy units step 16
				// pixels from home, the direction set by animState.
				int id = Integer.parseInt(command.substring(8));
				if ((unit = findUnitById(id)) != null && !unit.enemy) {
					unit.x = unit.homeX + 16 * (unit.animState * 2 - 1);
				}
			} else if (command.startsWith("<r>lm")) {
				// Comma-separated tokens from index 6: unit id, hpCurrent, hpMax; unknown ids are
				// ignored.
				TextUtil.begin(command, 6, ",");
				if ((unit = findUnitById(Integer.parseInt(TextUtil.nextToken()))) != null) {
					unit.hpCurrent = Integer.parseInt(TextUtil.nextToken());
					unit.hpMax = Integer.parseInt(TextUtil.nextToken());
				}
			} else if (command.startsWith("<r>auto")) {
				// The character at index 8, after "<r>auto" and one separator, is '1' to switch
				// auto fight on and cancel any menu or target choice; anything else switches it
				// off.
				if (command.charAt(8) == '1') {
					GameCanvas3.ready = true;
					GameCanvas3.uiLayer.showText("<msg>开始自动战斗");
					menuIndex = -1;
					actionType = -1;
					clearTargets();
				} else {
					GameCanvas3.ready = false;
					GameCanvas3.uiLayer.showText("<msg>自动战斗已经关闭");
				}
			} else if (!command.startsWith("<r>walk") && !command.startsWith("<r>follow")) {
				if (command.startsWith("<r>person")) {
					unit = createUnit(command);
					units.addElement(unit);
				} else if (command.startsWith("<r>skill")) {
					if (command.length() < 10) {
						skillText = null;
					} else {
						skillText = command.substring(9);
					}
				} else if (command.startsWith("<r>item")) {
					if (command.length() < 9) {
						itemText = null;
					} else {
						itemText = command.substring(8);
					}
				} else if (command.startsWith("<r>ownpet")) {
					// One digit, so the count runs from 0 to 9.
					ownPetCount = command.charAt(9) - 48;
				} else if (command.startsWith("<r>user")) {
					// Returns 0, so choose leaves this message in its vector.
					userControlled = command.charAt(7) == '0';
					arrangeResult = 0;
				} else if (command.startsWith("<r>peti")) {
					if (command.length() >= 8) {
						command.substring(7);
					}
				} else if (command.startsWith("<r>pets")) {
					if (command.length() < 8) {
						petSkillText = null;
					} else {
						petSkillText = command.substring(7);
					}
				} else if (command.startsWith("<r>endfight")) {
					fightEnded = true;
				} else if (command.startsWith("<r>quake")) {
					// Tokens: shake delay, then shake frame count.
					TextUtil.begin(command, 9, ",");
					GameCanvas3.shakeDelay = Integer.parseInt(TextUtil.nextToken());
					GameCanvas3.shakeFrames = Integer.parseInt(TextUtil.nextToken());
				} else if (command.startsWith("<r>dXYZ")) {
					// Tokens: unit id, grid column, grid row and an optional frame. When the frame
					// is not a number, restoreFrame falls back to 6 for side 0 and 4 otherwise.
					TextUtil.begin(command, 8, ",");
					unit = findUnitById(Integer.parseInt(TextUtil.nextToken()));
					int column = Integer.parseInt(TextUtil.nextToken());
					int row = Integer.parseInt(TextUtil.nextToken());
					if (unit != null) {
						unit.homeX = computePosition(column, row)[0];
						unit.homeY = computePosition(column, row)[1];
					}

					try {
						unit.restoreFrame = Integer.parseInt(TextUtil.nextToken());
					} catch (NumberFormatException e) {
						unit.restoreFrame = unit.side == 0 ? 6 : 4;
					}
				} else if (command.startsWith("<r>emotion")) {
					// Tokens: unit id, bubble timer, bubble text and an anchor. An anchor of "n"
					// pins the bubble above the unit's current spot. An unknown id returns 0, so
					// the message stays queued.
					TextUtil.begin(command, 11, ",");
					if ((unit = findUnitById(Integer.parseInt(TextUtil.nextToken()))) == null) {
						arrangeResult = 0;
					} else {
						unit.bubbleTimer = Integer.parseInt(TextUtil.nextToken());
						unit.setBubble(TextUtil.nextToken());
						String anchor = TextUtil.nextToken();
						if ("n".equals(anchor)) {
							unit.bubbleX = unit.x - unit.bubbles[0].width / 2 + 8;
							unit.bubbleY = unit.y - 16;
						}
					}
				} else if (command.startsWith("<r>effect")) {
					// Tokens: unit id and effect parameter; effectType 2 makes draw show the
					// effect whenever no bubble is shown.
					TextUtil.begin(command, 10, ",");
					(unit = findUnitById(Integer.parseInt(TextUtil.nextToken()))).effectType = 2;
					unit.effectParam = Integer.parseInt(TextUtil.nextToken());
					if (unit == null) {
						arrangeResult = 0;
					}
				} else if (command.startsWith("<r>shut")) {
					String flag;
					// "1" after "<r>shut" sets silenced; anything else clears it.
					if ((flag = command.substring(7)).equals("1")) {
						silenced = true;
					} else {
						silenced = false;
					}
				} else arrangeResult = 0;
			} else {
				// Leaving the battle: the message is kept (-2) so choose stops and the new screen
				// can handle it.
				GameCanvas3.currentScreen = new StoryMap();
				StoryMap.hero = null;
				GameCanvas3.instance.overlay.startPhaseFlagged(Math.abs(GameCanvas3.random.nextInt() % 3) + 2, false);
				System.gc();
				arrangeResult = -2;
			}
		}
		return arrangeResult;
	}

	/**
	 * Builds a unit from an <r>person message. Index 10 holds the side digit and index 12 the
	 * animState digit. From index 15 come comma-separated fields: name, frame count n, n frame
	 * values, then id, hpCurrent, hpMax, enemy flag, grid column and grid row. For example, with n
	 * = 2 the id is field 4 and the row is field 9.
	 */
	private static IconFactory createUnit(String command) {
		IconFactory unit = new IconFactory();
		unit.visible = true;
		String[] fields;
		String name = (fields = TextUtil.split(command.substring(15), ","))[0];
		int frameCount = Integer.parseInt(fields[1]);
		unit.animFrames = new int[frameCount];

		for (int index = 0; index < frameCount; ++index) {
			if (fields[index + 2] != null && fields[index + 2].length() > 0) {
				unit.animFrames[index] = Integer.parseInt(fields[index + 2]);
			}
		}

		int spriteId;
		// The first frame value is the sprite id; when it is above 12 the frame array is dropped.
		if ((spriteId = unit.animFrames[0]) > 12) {
			unit.animFrames = null;
		}

		unit.spriteId = (short) spriteId;
		if (IconFactory.getSprite(unit.spriteId) != null) {
			unit.spriteHeight = IconFactory.getSprite(unit.spriteId).maxHeight;
		}

		unit.spriteWidth = 32;
		unit.id = (short) Integer.parseInt(fields[2 + frameCount]);
		unit.hpCurrent = Integer.parseInt(fields[3 + frameCount]);
		unit.hpMax = Integer.parseInt(fields[4 + frameCount]);
		unit.enemy = "1".equals(fields[5 + frameCount]);
		boolean placed;
		String homeXText = fields[6 + frameCount];
		String homeYText = fields[7 + frameCount];
		// An empty or "0" coordinate leaves that home value unset; only a real homeY marks the
		// unit as placed.
		if (homeXText != null && !"".equals(homeXText) && !"0".equals(homeXText)) {
			unit.homeX = Integer.parseInt(homeXText);
		}

		if (homeYText != null && !"".equals(homeYText) && !"0".equals(homeYText)) {
			unit.homeY = Integer.parseInt(homeYText);
			placed = true;
		} else {
			placed = false;
		}

		unit.setText(name, 1000);
		if (unit.nameLabels[0].startsWith(":")) {
			unit.nameLabels[0] = unit.nameLabels[0].substring(1);
		}

		// Facing digit; 0 starts on frame 1 and any other value on frame 3.
		unit.animState = (byte) (command.charAt(12) - 48);
		if (placed) {
			if (command.charAt(10) == '0') {
				unit.side = 0;
			} else {
				unit.side = 1;
			}
			if (unit.animState == 0) {
				unit.animFrame = 1;
			} else {
				unit.animFrame = 3;
			}
			unit.restoreFrame = unit.animFrame;
			Animation sprite;
			if ((sprite = IconFactory.getSprite(unit.spriteId)) != null) {
				unit.spriteHeight = sprite.maxHeight;
			} else {
				unit.spriteHeight = 40;
			}
			// The grid cell becomes pixels: with a sprite width of 32 the x offset is +8, and a
			// 40-pixel sprite moves y down 20. These pixels become the unit's home.
			unit.x = computePosition(unit.homeX, unit.homeY)[0] + unit.spriteWidth / 2 - 8;
			unit.y = computePosition(unit.homeX, unit.homeY)[1] + (unit.spriteHeight + 1) / 2;
			unit.homeX = unit.x;
			unit.homeY = unit.y;
		}

		return unit;
	}

	/**
	 * Repeats the static initializer: registers the class and resets modeIndex.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ia");
		modeIndex = 0;
	}

	/**
	 * Resets the shared statics. Static helpers that read units must not run again until a new
	 * PetBattle is constructed.
	 */
	public static void staticSuperCleaningRoutine() {
		units = null;
		gridX = 0;
		gridY = 0;
		cellWidth = 0;
		cellHeight = 0;
		modeIndex = 0;
	}

	/**
	 * Draws the five-slot menu strip, 160x32 with slots 32 pixels apart, from the tou7 portrait
	 * and the fmenu sheet. It highlights the selected slot in a 40x40 clip and shows that slot's
	 * 25x13 label slice. For example, slot 2 clips from x + 61.
	 */
	private void drawPortrait(Graphics g, int x, int y, int selected) {
		g.setClip(x, y, 160, 32);
		Image portrait = GameCanvas3.getCachedImage("tou7");
		g.drawImage(portrait, x, y, 20);
		if (fmenuImage == null) {
			fmenuImage = GameCanvas3.loadImage("fmenu");
		}

		g.drawImage(fmenuImage, x - 40, y - 16, 20);
		g.setClip(0, 0, 240, 320);
		g.setClip(x + selected * 32 - 3, y - 3, 40, 40);
		g.drawImage(fmenuImage, x + selected * 32 - 3, y - 16, 0);
		g.setClip(x + selected * 32 + 4, y - 16, 25, 13);
		// The sheet is shifted left by selected * 25, so each slot shows its own label slice.
		g.drawImage(fmenuImage, x + selected * 32 + 4 - selected * 25, y - 16, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}
}
