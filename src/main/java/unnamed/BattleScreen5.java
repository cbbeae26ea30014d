/*
 * Runs a turn-based battle screen. Server command strings pass through selectIndex into
 * parseCommand, which builds actors from person lines, sets the menu and target state, and queues
 * MessageParser events. Each frame, draw replays those events through playEvent and playMoveFrame,
 * then paints the actors, HP/MP bars, speech bubbles, the action bar and the turn countdown. Key
 * input in getSize, and touch input in transform (which forwards to getSize), move through two
 * stages: menuIndex picks an action, then actionMode with targetIndex picks a target, and the
 * result goes out through MainCanvas4.sendMessage. The actor list and the grid metrics are static
 * so that the static helpers computePosition and findActorById can reach them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleScreen5 implements Renderer4
{
	/**
	 * Five action rows indexed by menuIndex. Rows 0 and 1 hold a second label, which draw shows
	 * while petMenuActive because it takes the last entry of the row; single-entry rows show the
	 * same text in both modes.
	 */
	public String[][] menuLabels =
	{
		{
			"普通攻击", "宠物攻击"
		},
		{
			"使用技能", "宠物技能"
		},
		{
			"使用物品"
		},
		{
			"防御"
		},
		{
			"逃跑"
		}
	};
	/**
	 * Shared by every static helper. Each constructor call replaces it with an empty list, and
	 * person commands append to it; targetIndex and the menu hit tests index into it.
	 */
	public static Vector actors;
	/**
	 * MessageParser events added by act commands. draw plays each one every frame and drops those
	 * whose playEvent result is non-zero.
	 */
	public Vector pendingEvents;
	/**
	 * FlyingText overlays, drawn each frame and dropped once their draw call returns true.
	 */
	public Vector effects;
	/**
	 * Index into actors of the highlighted target. It is stored as a byte, so every assignment
	 * casts the list index down.
	 */
	public byte targetIndex;
	/**
	 * Set to -1 when no target is being chosen; otherwise it is the filter code that matchesTarget
	 * applies to candidate actors.
	 */
	public byte actionMode;
	/**
	 * The screen is split into a 22 x 26 grid, and any leftover pixels are shared evenly between
	 * both margins as these offsets.
	 */
	public static int gridOffsetX;
	public static int gridOffsetY;
	public static int cellWidth;
	public static int cellHeight;
	public int playerId;
	/**
	 * Set to -1 when the action bar is hidden; 0 to 4 select a row of menuLabels and a slot in the
	 * touch hit test.
	 */
	public byte menuIndex;
	/**
	 * Set from the user command when the character at index 7 is '0'. While it is set, a confirm
	 * takes the pet branch and resetMenu forces the pet menu open again.
	 */
	public boolean userLocked;
	public boolean petMenuActive;
	/**
	 * A single digit read from the ownpet command, so the range is 0 to 9. Pet actions are offered
	 * only when it is above zero.
	 */
	public int ownPetCount;
	public int panelWidth;
	public int panelHeight;
	/**
	 * Counts down once per frame in draw. On reaching zero it reopens the menu and is then parked
	 * at -1 so it won't fire again.
	 */
	public byte fadeTimer;
	/**
	 * Cycled through 0, 1 and 2 by key code 42 ('*'), and reset to 0 by both static routines.
	 */
	public static byte battleSpeed;
	public Image autoIcon;
	public Image menuIcon;
	public Image statusIcon;
	/**
	 * Set by endfight; it stops the round-end event from reopening the menu.
	 */
	public boolean fightEnded;
	public boolean showHpBars;
	/**
	 * Shown as the round heading and raised by one for each round-end event.
	 */
	public byte roundNumber;
	/**
	 * Command text sent before the chosen target's npcId, with a trailing space already included.
	 */
	public String actionPrefix;
	public Image bloodImage;
	/**
	 * These three names are null when their command carried no payload, and the confirm handlers
	 * then print a fallback line instead.
	 */
	public String skillName;
	public String itemName;
	public String petSkillName;
	/**
	 * The turn countdown shown at the bottom of the screen. It drops by one every 10 frames, and
	 * -1 hides it.
	 */
	public int turnTimer;
	/**
	 * Set by "<r>shut1". While set, left and right navigation jumps over menu slot 1.
	 */
	public boolean muted;
	public Image background;

	static
	{
		// Both lines are repeated in staticClinitSuperClone, so a later re-initialisation restores
		// the same state.
		MultiME.classLoaded("pg");
		battleSpeed = 0;
	}

	/**
	 * Sizes the grid to the current screen, stops any screen shake, empties the "<pmg" lines still
	 * waiting in messageQueue, and trims the controller's menu stack down to mainScreen entries.
	 */
	public BattleScreen5()
	{
		this.turnTimer = 25;
		this.roundNumber = 1;
		this.menuIndex = -1;
		this.panelWidth = MainCanvas4.screenWidth;
		this.panelHeight = MainCanvas4.screenHeight;
		this.statusIcon = MainCanvas4.loadImage("sa");
		// Example on a 240 x 320 screen: cellWidth 10, cellHeight 12, gridOffsetX (240-220)>>1 =
		// 10, gridOffsetY (320-312)>>1 = 4.
		cellWidth = this.panelWidth / 22;
		cellHeight = this.panelHeight / 26;
		gridOffsetX = (this.panelWidth - cellWidth * 22) >> 1;
		gridOffsetY = (this.panelHeight - cellHeight * 26) >> 1;
		MainCanvas4.shakeTicks = -1;
		MainCanvas4.shakePause = -1;
		MainCanvas4.shakeX = 0;
		MainCanvas4.shakeY = 0;

		for (int i = 0; i < MainCanvas4.messageQueue.size(); i++)
		{
			String message;
			if ((message = (String) MainCanvas4.messageQueue.elementAt(i)).startsWith("<pmg"))
			{
				// The entry is blanked rather than removed, so the indices keep their positions
				// and the loop needs no adjustment.
				MainCanvas4.messageQueue.setElementAt("", i);
			}
		}

		actors = new Vector();
		this.pendingEvents = new Vector();
		this.effects = new Vector();
		this.actionMode = -1;
		this.autoIcon = MainCanvas4.loadImage("auto");
		this.bloodImage = MainCanvas4.loadImage("blood");
		this.menuIcon = MainCanvas4.loadImage("fmenu");

		for (int i = 0; i < MainCanvas4.controller.menuStack.size(); i++)
		{
			if (!MainCanvas4.controller.menuStack.elementAt(i)
				.equals(MainCanvas4.controller.mainScreen))
			{
				// The i-- undoes the shift caused by the removal, so the element that slides into
				// slot i is still checked.
				MainCanvas4.controller.menuStack.removeElementAt(i--);
			}
		}

		MainCanvas4.controller.pendingFlag = false;
		MainCanvas4.inputLocked = false;
	}

	/**
	 * Handles one key code and returns -1000 on every path. Positive codes are read as a digit
	 * (key - 48) and as a game action, and the result depends on whether the action menu
	 * (menuIndex >= 0) or the target stage (actionMode >= 0) is open. Negative codes -6 and -7 are
	 * what transform sends for the left and right buttons.
	 */
	public final int getSize(int key)
	{
		// The value -1000 passes straight through with no effect.
		if (key == -1000)
		{
			return -1000;
		}
		else if (key == 42)
		{
			// Cycles 0 to 1 to 2 and back to 0.
			battleSpeed = (byte) ((battleSpeed + 1) % 3);
			return -1000;
		}
		else
		{
			int digit = key - 48;
			int gameAction = MainCanvas4.toGameAction(key);
			// autoBattle is captured before digit 9 can toggle it, so the menu and target branches
			// below check the mode as it was when the key arrived.
			boolean autoOn = MainCanvas4.autoBattle;
			// Digits 1 and 3 skip every branch here and go to the send at the bottom.
			if (digit != 1 && digit != 3)
			{
				if (digit == 7)
				{
					// Digit 7 sends a fixed prefix followed by "7".
					MainCanvas4.sendMessage(new StringBuffer().append("\u001c")
						.append(String.valueOf(digit))
						.toString());
				}
				else if (digit == 9)
				{
					MainCanvas4.sendMessage("f9");
					// The server is told first, then the flag flips locally. Turning auto off also
					// closes the menu and hides the bars.
					MainCanvas4.autoBattle = !MainCanvas4.autoBattle;
					MainCanvas4.controller.appendLine(new StringBuffer().append("<msg>\u6b63\u5728")
						.append(MainCanvas4.autoBattle ? "\u6253\u5f00" : "\u5173\u95ed")
						.append("\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85")
						.toString());
					if (!MainCanvas4.autoBattle)
					{
						this.menuIndex = -1;
						this.showHpBars = false;
					}
				}
				else if (this.menuIndex >= 0 && !autoOn)
				{
					// Action 2 steps one slot back and action 5 steps one slot forward, wrapping
					// around within 0 to 4. When muted, slot 1 is jumped over: 2 goes back to 0,
					// and 0 goes forward to 2.
					if (gameAction == 2)
					{
						if (this.muted && this.menuIndex == 2)
						{
							this.menuIndex = (byte) (this.menuIndex - 2);
						}
						else
						{
							this.menuIndex = (byte) (this.menuIndex - 1);
						}
						if (this.menuIndex < 0)
						{
							this.menuIndex = 4;
						}
					}
					else if (gameAction == 5)
					{
						if (this.muted && this.menuIndex == 0)
						{
							this.menuIndex = (byte) (this.menuIndex + 2);
						}
						else
						{
							this.menuIndex = (byte) (this.menuIndex + 1);
						}
						if (this.menuIndex > 4)
						{
							this.menuIndex = 0;
						}
					}
					else if (gameAction == 8 || key == -6)
					{
						// Pet mode. With no pets, nothing here runs and menuIndex stays as it was.
						if (this.userLocked || this.petMenuActive)
						{
							if (this.ownPetCount > 0)
							{
								if (this.menuIndex == 0)
								{
									// Pet attack enters target selection with mode 2 (living
									// side-1 actors) and the prefix "peta ".
									this.actionMode = 2;
									this.showHpBars = true;
									this.targetIndex = 0;
									this.actionPrefix = "peta ";
									this.findTarget(this.actionMode, true);
								}
								else if (this.menuIndex == 2)
								{
									if (this.itemName == null)
									{
										MainCanvas4.controller.appendLine(
											"<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
									}
									else if (MainCanvas4.sessionCache.get(this.itemName,
										MainCanvas4.frameCounter) != null)
									{
										MainCanvas4.controller.appendLine((String) MainCanvas4.sessionCache
											.get(this.itemName, MainCanvas4.frameCounter),
											true);
									}
									else
									{
										MainCanvas4.controller.appendLine(this.itemName, true);
									}
									this.menuIndex = -1;
								}
								else if (this.menuIndex == 1)
								{
									if (this.petSkillName == null)
									{
										MainCanvas4.controller.appendLine(
											"<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
									}
									else if (MainCanvas4.sessionCache.get(this.petSkillName,
										MainCanvas4.frameCounter) != null)
									{
										MainCanvas4.controller.appendLine((String) MainCanvas4.sessionCache
											.get(this.petSkillName, MainCanvas4.frameCounter), true);
									}
									else
									{
										MainCanvas4.controller.appendLine(this.petSkillName, true);
									}
								}
								else if (this.menuIndex == 4)
								{
									MainCanvas4.sendMessage("pete");
									this.resetMenu();
									this.menuIndex = -1;
								}
								else if (this.menuIndex == 3)
								{
									MainCanvas4.sendMessage("petr");
									this.resetMenu();
								}

								// Every pet-mode confirm with pets present closes the menu,
								// whatever the earlier branch set.
								this.menuIndex = -1;
							}
						}
						else
						{
							if (this.menuIndex == 0)
							{
								// Player attack uses the same target mode 2 as the pet attack, but
								// with the "attack " prefix.
								this.actionMode = 2;
								this.showHpBars = true;
								this.targetIndex = 0;
								this.actionPrefix = "attack ";
								this.findTarget(this.actionMode, true);
								this.menuIndex = -1;
							}
							else if (this.menuIndex == 2)
							{
								if (this.itemName == null)
								{
									MainCanvas4.controller.appendLine(
										"<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
								}
								else
								{
									MainCanvas4.controller.appendLine(this.itemName, true);
								}
								this.menuIndex = -1;
							}
							else if (this.menuIndex == 1)
							{
								if (this.skillName == null)
								{
									MainCanvas4.controller.appendLine(
										"<pmg(g:z)>\u4f60\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u6218\u6597\u6280\u80fd\u3002");
								}
								else if (MainCanvas4.sessionCache.get(this.skillName,
									MainCanvas4.frameCounter) != null)
								{
									MainCanvas4.controller.appendLine((String) MainCanvas4.sessionCache
										.get(this.skillName, MainCanvas4.frameCounter), true);
								}
								else
								{
									MainCanvas4.controller.appendLine(this.skillName, true);
								}
								this.menuIndex = -1;
							}
							else if (this.menuIndex == 4)
							{
								// Escape and recovery hand control to resetMenu, which may open
								// the pet menu when pets exist.
								MainCanvas4.sendMessage("escape");
								this.resetMenu();
							}
							else if (this.menuIndex == 3)
							{
								MainCanvas4.sendMessage("recovery");
								this.resetMenu();
							}
						}
						// Runs after every confirm, whichever branch above ran.
						MainCanvas4.pushCommand("<r>fmenu", 'a');
					}
				}
				else if (this.actionMode >= 0 && !autoOn)
				{
					if (gameAction != 8 && key != -6)
					{
						if (gameAction == 1)
						{
							// Action 1 moves to the previous matching actor and action 6 to the
							// next, wrapping around the list.
							this.findTarget(this.actionMode, false);
						}
						else if (gameAction == 6)
						{
							this.findTarget(this.actionMode, true);
						}
						else if (key == -7)
						{
							// The right button (-7) cancels targeting. It re-queues the top of
							// commandStack into messageQueue and reopens the menu at slot 0.
							this.showHpBars = false;
							this.clearSelection();
							MainCanvas4.messageQueue
								.addElement(MainCanvas4.commandStack.peek());
							this.actionPrefix = "";
							this.menuIndex = (byte) 0;
						}
					}
					else
					{
						Actor5 target;
						// Sends the prefix plus the target's id. For example, "attack " and npcId
						// 12 give "attack 12".
						MainCanvas4.sendMessage(this.actionPrefix +
							(target = (Actor5) actors.elementAt((int) this.targetIndex)).npcId);
						this.clearSelection();
						this.showHpBars = false;
						MainCanvas4.commandStack.removeAllElements();
						// While userLocked, resetMenu is skipped here, so the menu stays closed
						// after the target is sent.
						if (!this.userLocked)
						{
							this.resetMenu();
						}
					}
				}
			}
			else
			{
				// Digits 1 and 3 send a fixed prefix, then "f", then the digit.
				MainCanvas4.sendMessage(new StringBuffer().append("\u001cf")
					.append(String.valueOf(digit))
					.toString());
			}
			return -1000;
		}
	}

	/**
	 * Handles touch and returns null on every path. Given points, it checks the softkeys, then the
	 * menu slots, then the actors, then the auto banner. Given null, it polls for a long press on
	 * a menu slot instead.
	 */
	public final int[] transform(int[] points)
	{
		int hitIndex;
		int menuX;
		int menuY;
		if (points != null)
		{
			if (MainCanvas4.isInLeftButton(points))
			{
				this.getSize(-6);
				return null;
			}
			else if (MainCanvas4.isInRightButton(points))
			{
				this.getSize(-7);
				return null;
			}
			else
			{
				if (this.menuIndex != -1)
				{
					hitIndex = 0;
					// Slot s covers a 34-pixel square at menuX + 34*s. For example, on a 240-pixel
					// panel menuX = 37, so slot 2 starts at x 105.
					menuX = this.panelWidth / 2 - 86 + 3;
					menuY = MainCanvas4.screenHeight * 3 / 4;

					for (int slot = 0; slot < 5; slot++)
					{
						if (MainCanvas4.isInRect(points, menuX + slot * 32 + slot * 2, menuY, 34, 34))
						{
							// The first tap on a slot highlights it, and a second tap on the same
							// slot confirms through getSize(-6).
							if (this.menuIndex != slot)
							{
								this.menuIndex = (byte) slot;
							}
							else
							{
								this.getSize(-6);
							}

							return null;
						}
					}
				}

				if (this.actionMode >= 0 && !MainCanvas4.autoBattle)
				{
					SpriteAnimation2 sprite = null;

					for (int index = 0; index < actors.size(); index++)
					{
						int mode = 10000;
						Actor5 actor;
						// An actor with spriteId -1 keeps the sprite from the previous iteration,
						// and sprite 54 is the fallback when none is found.
						if ((actor = (Actor5) actors.elementAt(index)).spriteId != -1)
						{
							sprite = Actor5.findSprite(actor.spriteId);
						}

						if (sprite == null)
						{
							sprite = Actor5.findSprite(54);
						}

						// The hit box is 40 pixels wide, centred at homeX + 8, and reaches
						// sprite.maxLevel pixels above homeY.
						if (MainCanvas4.isInRect(points, actor.homeX + 8 - 20, actor.homeY - sprite.maxLevel,
							40, sprite.maxLevel))
						{
							// The touched actor is put in the first class it fits: 1, 2, 6, then
							// 7. So a living side-0 player counts as 1, not 6. The tap counts only
							// when that class equals actionMode.
							if (actor.side == 0 && !actor.defeated)
							{
								mode = 1;
							}
							else if (actor.side == 1 && !actor.defeated)
							{
								mode = 2;
							}
							else if (actor.npcId == this.playerId)
							{
								mode = 6;
							}
							else if (actor.side == 0 && actor.defeated)
							{
								mode = 7;
							}

							if (mode == this.actionMode)
							{
								// A tap on a new target moves the highlight, and a tap on the
								// current one confirms it.
								if (this.targetIndex != index)
								{
									((Actor5) actors.elementAt((int) this.targetIndex)).selected =
										false;
									this.targetIndex = (byte) index;
									actor.selected = true;
								}
								else
								{
									this.getSize(-6);
								}

								return null;
							}
						}
					}
				}

				if (MainCanvas4.autoBattle && MainCanvas4.isInRect(points,
					MainCanvas4.screenWidth / 2 - 52, MainCanvas4.fontHeight, 104, 13))
				{
					// Code 57 is digit 9, so tapping the auto banner toggles auto battle exactly
					// as the 9 key does.
					this.getSize(57);
					return null;
				}
				else if (MainCanvas4.handleKeypadTouch(this))
				{
					return null;
				}
				else
				{
					return null;
				}
			}
		}
		else
		{
			if (MainCanvas4.pointerCurrent != null && this.menuIndex != -1)
			{
				hitIndex = 0;
				menuX = this.panelWidth / 2 - 86 + 3;
				menuY = MainCanvas4.screenHeight * 3 / 4;

				// A long press on a menu slot confirms it
				for (int slot = 0; slot < 5; slot++)
				{
					// The hold must last more than 7 ticks. pointerCurrent is cleared so the same
					// hold cannot confirm again on the next poll.
					if (MainCanvas4.isInRect(MainCanvas4.pointerCurrent, menuX + slot * 32 + slot * 2,
						menuY, 34, 34) && MainCanvas4.holdTicks > 7)
					{
						this.getSize(-6);
						MainCanvas4.pointerCurrent = null;
						return null;
					}
				}
			}

			return null;
		}
	}

	// Handles queued commands; handled ones are removed, a negative result stops processing
	public final byte selectIndex(Vector commands)
	{
		int index = 0;
		String unused = null;

		while (index < commands.size())
		{
			Object entry = commands.elementAt(index);
			byte result = 0;
			// Array entries are never parsed; they get result 0 and stay in place.
			if (!entry.getClass().isArray())
			{
				result = this.parseCommand((String) entry);
			}

			if (result != 0)
			{
				// A handled entry is removed, so index is left unchanged because the next entry
				// slides into its slot. A -2 result keeps its entry in the queue.
				if (commands.size() > index && result != -2)
				{
					commands.removeElementAt(index);
				}

				if (result < 0)
				{
					return result;
				}
			}
			else
			{
				// Unhandled entries (result 0) stay queued and are read again on the next call.
				index++;
			}
		}

		return 0;
	}

	/**
	 * Paints one frame. The background comes first, then visible flags are reset, then events are
	 * played and finished ones removed. Actors, effects, HP/MP bars, the menu label, bubbles, and
	 * finally either the auto banner or the manual-turn HUD follow.
	 */
	public final void draw(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
		// The fade countdown pauses while auto battle is on. When it reaches zero it reopens the
		// menu with a fresh 25-step timer.
		if (this.fadeTimer > 0 && !MainCanvas4.autoBattle)
		{
			this.fadeTimer = (byte) (this.fadeTimer - 1);
			if (this.fadeTimer == 0)
			{
				this.menuIndex = (byte) 0;
				this.turnTimer = 25;
				this.showHpBars = true;
				this.fadeTimer = (byte) -1;
			}
		}

		g.setClip(0, 0, this.panelWidth, this.panelHeight);
		g.drawImage(this.background, 0, 0, 20);
		Graphics unused = null;
		int eventCount = this.pendingEvents.size();
		g.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);

		// Visibility is reset every frame. playMoveFrame hides an actor whose own animation it is
		// drawing, so drawActors skips that actor for the frame.
		for (int i = 0; i < actors.size(); i++)
		{
			Actor5 actor;
			(actor = (Actor5) actors.elementAt(i)).visible = true;
		}

		// Results are gathered first and removed afterwards in reverse order, so an event that
		// plays later in the frame still sees the same list indices.
		byte[] results = new byte[eventCount];

		for (int i = 0; i < eventCount; i++)
		{
			results[i] = this.playEvent(g, (MessageParser) this.pendingEvents.elementAt(i));
		}

		for (int i = eventCount - 1; i >= 0; i--)
		{
			if (results[i] != 0)
			{
				this.pendingEvents.removeElementAt(i);
			}
		}

		drawActors(g, actors);
		int effectCount;
		// The list is walked backwards so removing the current effect does not shift the ones
		// still to visit.
		for (int i = (effectCount = this.effects.size()) - 1; i >= 0; i--)
		{
			FlyingText effect;
			if ((effect = (FlyingText) this.effects.elementAt(i)).draw(g,
				MainCanvas4.frameCounter))
			{
				this.effects.removeElementAt(i);
			}
		}

		for (int i = 0; i < actors.size(); i++)
		{
			Actor5 actor;
			int barX = (actor = (Actor5) actors.elementAt(i)).posX - 8;
			int barY = actor.posY;
			// pendingDamage is cleared once the 15-frame hit timer set by addAttackText has run
			// out.
			if (actor.hitTimer > 0)
			{
				actor.hitTimer--;
			}
			else
			{
				actor.pendingDamage = 0;
			}

			if (this.showHpBars)
			{
				if (this.bloodImage == null)
				{
					this.bloodImage = MainCanvas4.loadImage("blood");
				}

				// A 22 x 7 clip draws the bar frame from the left of bloodImage. The image is then
				// redrawn 22 pixels further left, through narrower clips, to fill the HP and MP
				// rows.
				g.setClip(barX - 1, barY, 22, 7);
				g.drawImage(this.bloodImage, barX - 1, barY, 20);
				if (actor.facing == 1)
				{
					// Fill width is (hp + 4) / 5, so 100 gives 20 pixels, 1 gives 1, and 0 gives
					// 0. Facing 1 fills from the left; otherwise the fill is anchored at the right
					// end, barX + 20.
					g.setClip(barX + 1, barY + 1, (actor.hp + 4) / 5, 2);
				}
				else
				{
					g.setClip(barX + (20 - (actor.hp + 4) / 5), barY + 1, (actor.hp + 4) / 5, 2);
				}

				g.drawImage(this.bloodImage, barX - 22, barY, 20);
				g.setColor(255);
				if (actor.facing == 1)
				{
					// MP uses the same width rule in the row 4 pixels lower.
					g.setClip(barX + 1, barY + 4, (actor.mp + 4) / 5, 2);
				}
				else
				{
					g.setClip(barX + (20 - (actor.mp + 4) / 5), barY + 4, (actor.mp + 4) / 5, 2);
				}

				g.drawImage(this.bloodImage, barX - 22, barY, 20);
			}
		}

		if (this.menuIndex >= 0)
		{
			int labelIndex;
			if (this.petMenuActive)
			{
				// In pet mode the row's last label is used. For single-entry rows that is the same
				// label as in normal mode.
				labelIndex = this.menuLabels[this.menuIndex].length - 1;
			}
			else
			{
				labelIndex = 0;
			}

			g.setColor(0);
			// Drawn twice, in black and then in white offset by one pixel up and left, to give a
			// shadow; anchor 17 centres the text horizontally at the top.
			g.drawString(this.menuLabels[this.menuIndex][labelIndex], this.panelWidth >> 1,
				this.panelHeight / 4, 17);
			g.setColor(16777215);
			g.drawString(this.menuLabels[this.menuIndex][labelIndex], (this.panelWidth >> 1) - 1,
				this.panelHeight / 4 - 1, 17);
		}

		for (int i = 0; i < actors.size(); i++)
		{
			Actor5 actor;
			int bubbleBottom = (actor = (Actor5) actors.elementAt(i)).posY - 16;
			if (actor.tags != null && actor.bubbleTimer > 0)
			{
				// The bubble is centred over the actor by default. The fixed position set by an
				// emotion command with the "n" flag takes over when bubbleX > -1.
				int bubbleWidth = actor.tags[0].width;
				int bubbleX = actor.posX - bubbleWidth / 2 + 8;
				if (actor.bubbleX > -1)
				{
					bubbleX = actor.bubbleX;
					bubbleBottom = actor.bubbleY;
				}

				// Clamped into [5, screenWidth - width - 9]. For example, a 100-pixel bubble on a
				// 240-pixel screen can start no later than x 131.
				if (bubbleX < 5)
				{
					bubbleX = 5;
				}

				if (bubbleX > MainCanvas4.screenWidth - bubbleWidth - 9)
				{
					bubbleX = MainCanvas4.screenWidth - bubbleWidth - 9;
				}

				actor.bubbleTimer--;
				g.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
				int bubbleHeight;
				// One line uses the first tag's own height; two lines use two rows of fontHeight +
				// 4.
				if (actor.tags[1] == null)
				{
					bubbleHeight = actor.tags[0].height;
				}
				else
				{
					bubbleHeight = (MainCanvas4.fontHeight + 4) * 2;
				}

				g.setColor(16777215);
				g.fillRoundRect(bubbleX - 4, bubbleBottom - actor.spriteHeight - 0 - bubbleHeight - 4,
					bubbleWidth + 8, bubbleHeight + 4, 8, 8);
				g.setColor(0);
				g.drawRoundRect(bubbleX - 4, bubbleBottom - actor.spriteHeight - 0 - bubbleHeight - 4,
					bubbleWidth + 8, bubbleHeight + 4, 8, 8);
				int lineOffset = 0;

				for (int line = 0; line < 2 && actor.tags[line] != null; line++)
				{
					actor.tags[line].draw(g, 16777215, bubbleX,
						bubbleBottom - actor.spriteHeight - 0 - bubbleHeight + lineOffset, false);
					lineOffset += actor.tags[line].height;
				}

				// The tail follows the actor but is kept at least 20 pixels inside each edge of
				// the bubble.
				int tailX = actor.posX + 8;
				if (tailX < bubbleX + 20)
				{
					tailX = bubbleX + 20;
				}
				else if (tailX > bubbleX + bubbleWidth - 20)
				{
					tailX = bubbleX + bubbleWidth - 20;
				}

				if (this.statusIcon == null)
				{
					this.statusIcon = MainCanvas4.loadImage("sa");
				}

				g.drawImage(this.statusIcon, tailX, bubbleBottom - actor.spriteHeight - 0, 17);
			}
			else
			{
				// Once the bubble timer runs out the tags are dropped, and an actor with an effect
				// id set draws its effect in the bubble's place.
				actor.tags = null;
				if (actor.effectId >= 0)
				{
					actor.draw(g, actor.posX, bubbleBottom - actor.spriteHeight);
				}
			}
		}

		if (MainCanvas4.autoBattle)
		{
			g.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
			if (this.autoIcon == null)
			{
				this.autoIcon = MainCanvas4.loadImage("auto");
			}

			g.drawImage(this.autoIcon, MainCanvas4.screenWidth / 2 - 52, MainCanvas4.fontHeight,
				20);
		}
		else
		{
			// Starting from 25 and stepping every 10 frames, the countdown reaches -1 after about
			// 260 frames. Target selection is then cancelled, but the menu stays open.
			if (this.turnTimer >= 0)
			{
				MainCanvas4.instance.drawIcon(g, this.panelWidth / 2 - 17, this.panelHeight - 16,
					36 + MainCanvas4.frameCounter % 4);
				MainCanvas4.instance.drawNumberText(g, this.panelWidth / 2,
					this.panelHeight - 13, String.valueOf(this.turnTimer), 0, -1);
				if (MainCanvas4.frameCounter % 10 == 0)
				{
					this.turnTimer--;
				}

				if (this.turnTimer < 0)
				{
					this.clearSelection();
				}
			}

			if (this.menuIndex >= 0 && this.menuIndex <= 4)
			{
				this.drawSelector(g, this.panelWidth / 2 - 80, MainCanvas4.screenHeight * 3 / 4,
					this.menuIndex);
				MainCanvas4.instance.drawSoftkeys(g, "确定", null, false);
				if (this.ownPetCount > 0 && (this.userLocked || this.petMenuActive))
				{
					MainCanvas4.drawText(g, 0, 0, "选择宠物的动作", 16777215, 20);
				}
			}

			if (this.actionMode >= 0)
			{
				MainCanvas4.instance.drawSoftkeys(g, "确定", "返回", false);
			}

			if (this.actionMode == 2 || this.actionMode == 11)
			{
				MainCanvas4.drawText(g, 0, 0, "请选择目标", 16777215, 20);
			}

			// The round heading is centred by measuring its own width with the current font.
			MainCanvas4.drawText(g,
				(MainCanvas4.screenWidth
					- MainCanvas4.font
						.stringWidth(new StringBuffer().append("第")
							.append(this.roundNumber)
							.append("回合")
							.toString()))
					/ 2,
				0, new StringBuffer().append("第")
					.append(this.roundNumber)
					.append("回合")
					.toString(),
				16777215, 20);
		}
	}

	// Draws the action bar with the highlighted slot and its label
	private void drawSelector(Graphics g, int x, int y, int selected)
	{
		g.setClip(x, y, 160, 32);
		g.drawImage(MainCanvas4.getCachedImage("tou7"), x, y, 20);
		if (this.menuIcon == null)
		{
			this.menuIcon = MainCanvas4.loadImage("fmenu");
		}

		// The whole icon strip is drawn 16 pixels above the bar, then the highlighted slot is
		// redrawn on top.
		g.drawImage(this.menuIcon, x - 40, y - 16, 20);
		g.setClip(0, 0, 240, 320);
		// Slot s sits at x + 32*s. The label window is 25 x 13, and shifting the image left by
		// 25*s brings the s-th label into it; for s = 2 the image is drawn at x + 18.
		g.setClip(x + selected * 32 - 3, y - 3, 40, 40);
		g.drawImage(this.menuIcon, x + selected * 32 - 3, y - 16, 0);
		g.setClip(x + selected * 32 + 4, y - 16, 25, 13);
		g.drawImage(this.menuIcon, x + selected * 32 + 4 - selected * 25, y - 16, 0);
		g.setClip(0, 0, this.panelWidth, this.panelHeight);
	}

	/**
	 * Applies one command line and returns its fate for selectIndex: 1 means handled and removed,
	 * 0 means not handled so the line stays queued, and -2 means the battle is over so the line
	 * stays and processing stops. Prefix tests run in a fixed order, so a longer prefix that
	 * shares a start with an earlier test is caught by the earlier one.
	 */
	private byte parseCommand(String command)
	{
		Actor5 actor;
		if (command.startsWith("<r>act"))
		{
			// A new action hides the menu, bars and turn timer. The event then starts playing from
			// the current frame.
			this.showHpBars = false;
			MainCanvas4.messageTimer = -1;
			this.menuIndex = (byte) -1;
			this.turnTimer = -1;
			MessageParser event;
			(event = new MessageParser()).parse(command, MainCanvas4.frameCounter);
			this.pendingEvents.addElement(event);
			if (this.actionMode != -1)
			{
				this.clearSelection();
			}
			return 1;
		}
		else if (command.equals("<r>fight"))
		{
			// Starts a new turn with a fresh 25-step timer; the menu opens only when auto battle
			// is off.
			this.turnTimer = 25;
			if (!MainCanvas4.autoBattle)
			{
				this.menuIndex = (byte) 0;
				this.showHpBars = true;
			}
			return 1;
		}
		else if (command.startsWith("<r>fmenu"))
		{
			if (!MainCanvas4.autoBattle)
			{
				this.menuIndex = (byte) 0;
				this.showHpBars = true;
			}
			// Reopening the menu also empties commandStack, so a later Back has nothing left to
			// restore.
			MainCanvas4.commandStack.removeAllElements();
			return 1;
		}
		else if (command.startsWith("<r>cnt"))
		{
			MainCanvas4.inputLocked = false;
			MainCanvas4.messageTimer = -1;
			MainCanvas4.instance.overlay.active = false;
			return 1;
		}
		else
		{
			int commaIndex;
			if (command.startsWith("<r>select"))
			{
				// The mode is the text between index 9 and the first comma. For example,
				// "<r>select2,attack" gives mode 2 and the prefix "attack ".
				this.actionMode = Byte
					.parseByte(command.substring(9, command.indexOf(",")));
				// Mode 8 needs no choice: the command is sent to the actor at index 0 straight
				// away.
				if (this.actionMode == 8)
				{
					this.actionPrefix = new StringBuffer().append(command.substring(11))
						.append(" ")
						.toString();
					this.showHpBars = true;
					this.targetIndex = 0;
					actor = (Actor5) actors
						.elementAt((int) this.targetIndex);
					MainCanvas4.sendMessage(this.actionPrefix + actor.npcId);
					this.clearSelection();
					this.showHpBars = false;
					MainCanvas4.commandStack.removeAllElements();
					this.resetMenu();
				}
				else
				{
					if ((commaIndex = command.indexOf(",")) == -1)
					{
						this.actionPrefix = new StringBuffer().append(command.substring(11))
							.append(" ")
							.toString();
					}
					else
					{
						this.actionPrefix = new StringBuffer().append(command.substring(commaIndex + 1))
							.append(" ")
							.toString();
					}
					this.showHpBars = true;
					this.targetIndex = 0;
					// When no actor fits the mode, targeting is dropped, the menu reopens at slot
					// 0, and a notice is queued.
					if (this.findTarget(this.actionMode, true) == null)
					{
						this.menuIndex = (byte) 0;
						this.actionPrefix = null;
						MainCanvas4.messageQueue.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
					}
				}
				return 1;
			}
			else if (command.startsWith("<r>step"))
			{
				int actorId;
				// Steps a living actor 16 pixels from home: right when facing is 1, left when
				// facing is 0.
				if ((actor = this.findActorById(actorId = Integer.parseInt(command.substring(8))))
					!= null && !actor.defeated)
				{
					actor.posX = actor.homeX + 16 * (actor.facing * 2 - 1);
				}
				return 1;
			}
			else
			{
				String flag;
				int actorId;
				if (command.startsWith("<r>lm"))
				{
					// Tokens after offset 6 are the actor id, new hp and new mp. An unknown id
					// consumes only the first token.
					TextUtil3.setSource(command, 6, ",");
					if ((actor = this.findActorById(
						actorId = Integer.parseInt(TextUtil3.nextToken()))) != null)
					{
						actor.hp = Integer.parseInt(TextUtil3.nextToken());
						actor.mp = Integer.parseInt(TextUtil3.nextToken());
					}

					return 1;
				}
				else if (command.startsWith("<r>auto"))
				{
					// The character at index 8 is compared with 49 ('1'); anything else turns auto
					// battle off.
					if (command.charAt(8) == 49)
					{
						MainCanvas4.autoBattle = true;
						MainCanvas4.controller.appendLine("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
						this.menuIndex = (byte) -1;
						this.actionMode = -1;
						this.clearSelection();
					}
					else
					{
						MainCanvas4.autoBattle = false;
						MainCanvas4.controller.appendLine("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
					}

					return 1;
				}
				else if (!command.startsWith("<r>walk") && !command.startsWith("<r>follow"))
				{
					if (command.startsWith("<r>person"))
					{
						actors.addElement(createActor(command));
						return 1;
					}
					else if (command.startsWith("<r>skill"))
					{
						// Anything up to 9 characters means no payload, so the name is cleared.
						// Otherwise the name starts after the separator at index 8.
						if (command.length() < 10)
						{
							this.skillName = null;
						}
						else
						{
							this.skillName = command.substring(9);
						}

						return 1;
					}
					else if (command.startsWith("<r>item"))
					{
						if (command.length() < 9)
						{
							this.itemName = null;
						}
						else
						{
							this.itemName = command.substring(8);
						}

						return 1;
					}
					else if (command.startsWith("<r>ownpet"))
					{
						// Only the single digit at index 9 is read.
						this.ownPetCount = command.charAt(9) - 48;
						return 1;
					}
					else if (command.startsWith("<r>user"))
					{
						this.userLocked = command.charAt(7) == 48;
						// This command returns 0, so it stays in the queue and is re-applied on
						// every pass.
						return 0;
					}
					else
					{
						if (command.startsWith("<r>peti"))
						{
							if (command.length() >= 8)
							{
								command.substring(7);
							}

							return 1;
						}
						else if (command.startsWith("<r>pets"))
						{
							// Unlike skill and item, the pet skill name starts right at index 7
							// with no separator skipped.
							if (command.length() < 8)
							{
								this.petSkillName = null;
							}
							else
							{
								this.petSkillName = command.substring(7);
							}

							return 1;
						}
						else if (command.startsWith("<r>endfight"))
						{
							this.fightEnded = true;
							return 1;
						}
						else if (command.startsWith("<r>quake"))
						{
							TextUtil3.setSource(command, 9, ",");
							MainCanvas4.shakePause = Integer
								.parseInt(TextUtil3.nextToken());
							MainCanvas4.shakeTicks = Integer
								.parseInt(TextUtil3.nextToken());
							return 1;
						}
						else if (command.startsWith("<r>dXYZ"))
						{
							// Tokens are the id, the grid x, the grid y, then an idle animation. A
							// fourth token that doesn't parse as an integer falls back to 6 for
							// side 0 and 4 otherwise. Home is set to the raw grid point, without
							// the sprite centring used in createActor.
							TextUtil3.setSource(command, 8, ",");
							actor = this.findActorById(Integer.parseInt(TextUtil3.nextToken()));
							int gridX = Integer.parseInt(TextUtil3.nextToken());
							int gridY = Integer.parseInt(TextUtil3.nextToken());
							if (actor != null)
							{
								actor.homeX = computePosition(gridX, gridY)[0];
								actor.homeY = computePosition(gridX, gridY)[1];
							}

							try
							{
								actor.idleAnim = Integer.parseInt(TextUtil3.nextToken());
							}
							catch (NumberFormatException e)
							{
								actor.idleAnim = actor.side == 0 ? 6 : 4;
							}

							return 1;
						}
						else
						{
							if (command.startsWith("<r>emotion"))
							{
								// Tokens are the id, the bubble duration in frames, the emotion
								// text, and a flag; "n" pins the bubble where the actor stands
								// now. An unknown id returns 0 and the command stays queued.
								TextUtil3.setSource(command, 11, ",");
								if ((actor = this.findActorById(
									Integer.parseInt(TextUtil3.nextToken()))) == null)
								{
									return 0;
								}

								actor.bubbleTimer = Integer.parseInt(TextUtil3.nextToken());
								actor.setEmotion(TextUtil3.nextToken());
								if ("n".equals(TextUtil3.nextToken()))
								{
									actor.bubbleX = actor.posX - actor.tags[0].width / 2 + 8;
									actor.bubbleY = actor.posY - 16;
								}

								return 1;
							}
							else if (command.startsWith("<r>effect"))
							{
								TextUtil3.setSource(command, 10, ",");
								(actor = this.findActorById(
									Integer.parseInt(TextUtil3.nextToken()))).effectId = 2;
								actor.effectArg = Integer.parseInt(TextUtil3.nextToken());
								if (actor == null)
								{
									return 0;
								}

								return 1;
							}
							else if (command.startsWith("<r>shut"))
							{
								if ((flag = command.substring(7)).equals("1"))
								{
									this.muted = true;
								}
								else
								{
									this.muted = false;
								}
								return 1;
							}
							else
							{
								// Every unrecognised command returns 0 and stays in the queue.
								return 0;
							}
						}
					}
				}
				else
				{
					// Leaving the battle: switch back to the map view
					MainCanvas4.currentScene = new MapView2();
					MapView2.player = null;
					MainCanvas4.instance.overlay.startPhaseFlagged(
						Math.abs(MainCanvas4.random.nextInt() % 3) + 2, false);
					System.gc();
					// Returning -2 makes selectIndex stop at once and keep this command in the
					// queue.
					return -2;
				}
			}
		}
	}

	/**
	 * Switches between the player and pet menus after an action is sent. userLocked always reopens
	 * the pet menu. Otherwise, leaving pet mode just clears the flag, and a finished player action
	 * opens the pet menu at slot 0 when pets exist.
	 */
	private void resetMenu()
	{
		if (this.userLocked)
		{
			this.actionPrefix = null;
			this.menuIndex = (byte) 0;
			this.petMenuActive = true;
		}
		else if (this.petMenuActive)
		{
			this.petMenuActive = false;
		}
		else if (this.ownPetCount > 0)
		{
			this.actionPrefix = null;
			this.menuIndex = (byte) 0;
			this.petMenuActive = true;
		}
	}

	/**
	 * Builds an actor from a person line. The side digit sits at index 10 and the facing digit at
	 * index 12. After index 15 comes a comma list: label, paramCount, paramCount sprite args,
	 * npcId, hp, mp, defeated flag, grid x, grid y. For example, with paramCount 2, npcId is
	 * parts[4] and grid y is parts[9].
	 */
	private static Actor5 createActor(String line)
	{
		Actor5 actor;
		(actor = new Actor5()).visible = true;
		String[] parts;
		String label = (parts = TextUtil3.split(line.substring(15), ","))[0];
		int paramCount = Integer.parseInt(parts[1]);
		actor.spriteArgs = new int[paramCount];

		int spriteId;
		for (spriteId = 0; spriteId < paramCount; spriteId++)
		{
			// An empty argument leaves its slot at 0.
			if (parts[spriteId + 2] != null && parts[spriteId + 2].length() > 0)
			{
				actor.spriteArgs[spriteId] = Integer.parseInt(parts[spriteId + 2]);
			}
		}

		// A first argument above 12 drops the argument array, but it is still used as the sprite
		// id.
		if ((spriteId = actor.spriteArgs[0]) > 12)
		{
			actor.spriteArgs = null;
		}

		actor.spriteId = (short) spriteId;
		if (Actor5.findSprite(actor.spriteId) != null)
		{
			actor.spriteHeight = Actor5.findSprite(actor.spriteId).maxLevel;
		}

		actor.spriteWidth = 32;
		actor.npcId = (short) Integer.parseInt(parts[2 + paramCount]);
		actor.hp = Integer.parseInt(parts[3 + paramCount]);
		actor.mp = Integer.parseInt(parts[4 + paramCount]);
		actor.defeated = "1".equals(parts[5 + paramCount]);
		int unused = 0;
		String gridX = parts[6 + paramCount];
		String gridY = parts[7 + paramCount];
		// An empty or "0" coordinate is not parsed, so that field keeps its existing value.
		if (gridX != null && !"".equals(gridX) && !"0".equals(gridX))
		{
			actor.homeX = Integer.parseInt(gridX);
		}

		int placed;
		// Only a non-zero grid y counts as placed. Unplaced actors skip the side, animation and
		// pixel-position setup below.
		if (gridY != null && !"".equals(gridY) && !"0".equals(gridY))
		{
			actor.homeY = Integer.parseInt(gridY);
			placed = 1;
		}
		else
		{
			placed = 0;
		}
		actor.setDialog(label, 1000);
		// A leading ':' is removed from the first dialog line before it is shown as the name.
		if (actor.bubbles[0].startsWith(":"))
		{
			actor.bubbles[0] = actor.bubbles[0].substring(1);
		}

		actor.facing = (byte) (line.charAt(12) - 48);
		if (placed != 0)
		{
			if (line.charAt(10) == 48)
			{
				actor.side = 0;
			}
			else
			{
				actor.side = 1;
			}

			// Facing 0 idles with animation mode 1, and any other facing with 3.
			if (actor.facing == 0)
			{
				actor.animMode = 1;
			}
			else
			{
				actor.animMode = 3;
			}

			actor.idleAnim = actor.animMode;
			SpriteAnimation2 sprite;
			if ((sprite = Actor5.findSprite(actor.spriteId)) != null)
			{
				actor.spriteHeight = sprite.maxLevel;
			}
			else
			{
				actor.spriteHeight = 40;
			}

			// The grid point is shifted to the sprite's draw origin. With width 32 and height 40,
			// cell (3,10) on a 240 x 320 screen gives x 45 + 8 = 53 and y 130 + 20 = 150. Home is
			// then set to this pixel position so later returns land on it.
			actor.posX = computePosition(actor.homeX, actor.homeY)[0] + actor.spriteWidth / 2 - 8;
			actor.posY = computePosition(actor.homeX, actor.homeY)[1] + (actor.spriteHeight + 1) / 2;
			actor.homeX = actor.posX;
			actor.homeY = actor.posY;
		}

		return actor;
	}

	/**
	 * Draws every visible actor: a shadowed name unless MainCanvas4.flagE is set, then the sprite,
	 * then for a selected actor a marker icon and a second name line in its bubble colour. Actors
	 * without a sprite still get the first name but are skipped after it.
	 */
	private static void drawActors(Graphics g, Vector list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			Actor5 actor;
			int x = (actor = (Actor5) list.elementAt(i)).posX;
			int y = actor.posY;
			if (actor.visible)
			{
				if (!MainCanvas4.flagE)
				{
					g.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
					g.setColor(0);
					g.drawString(actor.bubbles[0], x + 1,
						actor.posY - actor.spriteHeight - MainCanvas4.fontHeight, 17);
					g.setColor(16777215);
					g.drawString(actor.bubbles[0], x,
						actor.posY - actor.spriteHeight - MainCanvas4.fontHeight - 1, 17);
				}

				SpriteAnimation2 sprite = null;
				if (actor.spriteId != -1)
				{
					sprite = Actor5.findSprite(actor.spriteId);
				}

				if (sprite == null)
				{
					continue;
				}

				if (actor.defeated)
				{
					// Defeated actors switch to mode 14 when npcId is below 20, and to mode 13
					// otherwise.
					if (actor.npcId < 20)
					{
						actor.animMode = 14;
					}
					else
					{
						actor.animMode = 13;
					}
				}

				actor.spriteHeight = sprite.maxLevel;
				sprite.draw(g, actor.spriteArgs, x, y, actor.animMode,
					MainCanvas4.frameCounter);
				int nameY;
				// The marker is placed 20 pixels to the side the actor faces, and half the sprite
				// height above its feet.
				if (actor.facing == 1)
				{
					x += 20;
				}
				else
				{
					x -= 20;
				}

				int markerY = y - actor.spriteHeight / 2;
				if (actor.selected)
				{
					markerY -= 2;
					if (actor.side == 0)
					{
						if (actor.facing == 1)
						{
							MainCanvas4.instance.drawIcon(g, x + 10, markerY, 40);
						}
						else
						{
							MainCanvas4.instance.drawIcon(g, x + 10, markerY, 41);
						}
					}
					else if (actor.facing == 0)
					{
						MainCanvas4.instance.drawIcon(g, x, markerY, 41);
					}
					else
					{
						MainCanvas4.instance.drawIcon(g, x, markerY, 40);
					}
				}

				if (actor.selected)
				{
					x = actor.posX;
					nameY = actor.posY - actor.spriteHeight - MainCanvas4.fontHeight - 10;
					MainCanvas4.drawText(g, x + 1, nameY + 10, actor.bubbles[0], 0, 17);
					MainCanvas4.drawText(g, x, nameY + 9, actor.bubbles[0],
						actor.bubbleColors[0], 17);
				}
			}
		}
	}

	/**
	 * Clears every selection, then searches from the current target to the next actor that
	 * matchesTarget accepts, wrapping around the list, marks it, and returns it, or null when none
	 * match. Mode 8 always returns null. Forward from index 3 of 5 checks 4, 0, 1, 2, 3, so the
	 * first search from index 0 reaches actor 0 last.
	 */
	private Actor5 findTarget(int mode, boolean forward)
	{
		Object unused = null;
		if (mode == 8)
		{
			return null;
		}
		else
		{
			int count = actors.size();

			for (int i = 0; i < count; i++)
			{
				Actor5 actor;
				(actor = (Actor5) actors.elementAt(i)).selected = false;
			}

			if (mode == 8)
			{
				actors.elementAt((int) this.targetIndex);
				int next;
				if ((next = this.targetIndex + 1) < count)
				{
					Actor5 nextActor = (Actor5) actors.elementAt(next);
					this.targetIndex = (byte) next;
					nextActor.selected = true;
					return nextActor;
				}

				if (0 <= this.targetIndex)
				{
					Actor5 firstActor = (Actor5) actors.elementAt(0);
					this.targetIndex = (byte) 0;
					firstActor.selected = true;
					return firstActor;
				}
			}

			int index;
			Actor5 candidate;
			if (forward)
			{
				for (index = this.targetIndex + 1; index < count; index++)
				{
					candidate = (Actor5) actors.elementAt(index);
					if (this.matchesTarget(mode, candidate))
					{
						this.targetIndex = (byte) index;
						candidate.selected = true;
						return candidate;
					}
				}

				for (index = 0; index <= this.targetIndex; index++)
				{
					candidate = (Actor5) actors.elementAt(index);
					if (this.matchesTarget(mode, candidate))
					{
						this.targetIndex = (byte) index;
						candidate.selected = true;
						return candidate;
					}
				}
			}
			else
			{
				for (index = this.targetIndex - 1; index >= 0; index--)
				{
					candidate = (Actor5) actors.elementAt(index);
					if (this.matchesTarget(mode, candidate))
					{
						this.targetIndex = (byte) index;
						candidate.selected = true;
						return candidate;
					}
				}

				// The backward wrap covers the tail of the list down to the current index, so the
				// current actor is checked last.
				for (index = count - 1; index >= this.targetIndex; index--)
				{
					candidate = (Actor5) actors.elementAt(index);
					if (this.matchesTarget(mode, candidate))
					{
						this.targetIndex = (byte) index;
						candidate.selected = true;
						return candidate;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Maps a target mode to a test. 0 is the actor whose npcId is playerId + 3. 1 and 3 are living
	 * side-0 actors, 2 and 4 living side-1 actors, 5 any living actor, and 6 the player. 7 and 9
	 * are defeated side-0 and side-1 actors, 10 and 11 any actor on those sides, and 12 any actor.
	 * Every other mode, including 8, matches nothing.
	 */
	private boolean matchesTarget(int mode, Actor5 actor)
	{
		switch (mode)
		{
			case 0:
				if (actor.npcId == this.playerId + 3)
				{
					return true;
				}
				break;
			case 1:
			case 3:
				if (actor.side == 0 && !actor.defeated)
				{
					return true;
				}
				break;
			case 2:
			case 4:
				if (actor.side == 1 && !actor.defeated)
				{
					return true;
				}
				break;
			case 5:
				if (!actor.defeated)
				{
					return true;
				}
				break;
			case 6:
				if (actor.npcId == this.playerId)
				{
					return true;
				}
				break;
			case 7:
				if (actor.side == 0 && actor.defeated)
				{
					return true;
				}
				break;
			case 9:
				if (actor.side == 1 && actor.defeated)
				{
					return true;
				}
				break;
			case 10:
				if (actor.side == 0)
				{
					return true;
				}
				break;
			case 11:
				if (actor.side == 1)
				{
					return true;
				}
				break;
			case 12:
				return true;
		}

		return false;
	}

	/**
	 * Advances one event for the current frame. It returns 0 while the event is not yet due or
	 * still running, 1 when it has finished, and 2 at the round end; draw drops the event on any
	 * non-zero result. Types are compared as character codes, such as 48 to 57 for '0' to '9'.
	 */
	private byte playEvent(Graphics g, MessageParser event)
	{
		Object unused = null;
		if (MainCanvas4.frameCounter >= event.timestamp)
		{
			int elapsed = MainCanvas4.frameCounter - event.timestamp;
			Actor5 actor;
			Actor5 other;
			if (event.type == 48)
			{
				actor = this.findActorById(event.value);
				// For the first two frames the actor lunges 8 pixels per frame, left when facing 1
				// and right otherwise.
				if (elapsed < 2)
				{
					if (actor.facing == 1)
					{
						actor.posX -= 8;
					}
					else
					{
						actor.posX += 8;
					}
				}

				// Each text helper clears the event field it uses, so every text is added only
				// once even though the event is replayed each frame.
				if (event.label != null)
				{
					this.addAttackText(actor, event);
				}
				if (event.icon != null)
				{
					this.addSkillText(actor, event);
				}
				if (event.text != null)
				{
					this.addBubbleText(actor, event);
				}

				if (elapsed >= 4)
				{
					actor.posX = actor.homeX + (actor.facing * 2 - 1) * 16;
					actor.posY = actor.homeY;
				}
				// With an actor animation (minValue set) the event lasts as long as playMoveFrame
				// runs; without one it ends at frame 2.
				if (event.minValue != -1)
				{
					if (playMoveFrame(g, event, actor.posX, actor.posY, actor.posX, actor.posY,
						event.timestamp, MainCanvas4.frameCounter) > 0)
					{
						return 1;
					}
				}
				else if (elapsed >= 2)
				{
					return 1;
				}
			}
			else if (event.type == 49)
			{
				actor = this.findActorById(event.value);
				other = this.findActorById(event.count);
				if (elapsed < 4)
				{
					// The actor closes a quarter of the remaining gap each frame for four frames,
					// then stands 4 pixels beside the other actor. At frame 5 it is placed 16
					// pixels from home, right for side 0 and left for side 1, and the event
					// finishes.
					actor.posX += (other.posX - actor.posX) / 4;
					actor.posY += (other.posY - actor.posY) / 4;
				}
				else
				{
					if (actor.side == 0)
					{
						actor.posX = other.posX - 4;
					}
					else
					{
						actor.posX = other.posX + 4;
					}

					actor.posY = other.posY;
				}
				if (event.text != null)
				{
					this.addSpeechBubble(actor, event);
				}
				if (elapsed > 4)
				{
					actor.posX = actor.homeX + (actor.side * -2 + 1) * 16;
					actor.posY = actor.homeY;
					return 1;
				}
			}
			else if (event.type == 50)
			{
				actor = this.findActorById(event.value);
				if (event.text != null)
				{
					this.addBubbleText(actor, event);
				}
				// Here the damage text waits until frame 3, while skill and bubble texts appear at
				// once.
				if (elapsed > 2 && event.label != null)
				{
					this.addAttackText(actor, event);
				}
				if (event.icon != null)
				{
					this.addSkillText(actor, event);
				}
				if (playMoveFrame(g, event, actor.posX, actor.posY, actor.posX, actor.posY,
					event.timestamp, MainCanvas4.frameCounter) > 0)
				{
					return 1;
				}
			}
			else if (event.type == 51)
			{
				actor = this.findActorById(event.value);
				int fromX = actor.posX;
				int fromY = actor.posY;
				int toX;
				int toY;
				// A count of -1 flies toward the actor's own side edge (x 32 for side 0), and 0
				// toward the opposite edge, both along the middle row. Any other count targets
				// that actor's current position.
				if (event.count == -1)
				{
					if (actor.side == 0)
					{
						toX = 32;
					}
					else
					{
						toX = this.panelWidth - 32;
					}

					toY = fromY = this.panelHeight / 2;
				}
				else if (event.count == 0)
				{
					if (actor.side == 0)
					{
						toX = this.panelWidth - 32;
					}
					else
					{
						toX = 32;
					}

					toY = fromY = this.panelHeight / 2;
				}
				else
				{
					Actor5 target = this.findActorById(event.count);
					toX = target.posX;
					toY = target.posY;
				}

				if (event.text != null)
				{
					this.addSpeechBubble(actor, event);
				}

				if (playMoveFrame(g, event, fromX, fromY, toX, toY, event.timestamp,
					MainCanvas4.frameCounter) > 0)
				{
					return 1;
				}
			}
			else if (event.type == 52)
			{
				actor = this.findActorById(event.value);
				// Defeat and revival each take a single frame. Revival restores the facing-based
				// idle mode, 1 or 3.
				actor.defeated = true;
				return 1;
			}
			else if (event.type == 53)
			{
				actor = this.findActorById(event.value);

				actor.defeated = false;
				if (actor.facing == 0)
				{
					actor.animMode = 1;
				}
				else
				{
					actor.animMode = 3;
				}

				return 1;
			}
			else if (event.type == 54)
			{
				actor = this.findActorById(event.value);
				if (actor != null)
				{
					// Unlike the step command, this offset depends on side rather than facing:
					// side 1 goes 16 pixels right, side 0 goes 16 left.
					actor.posX = actor.homeX + 16 * (actor.side * 2 - 1);
				}

				return 1;
			}
			else if (event.type == 55)
			{
				this.addBanner(event);
				event.text = null;
				return 1;
			}
			else if (event.type == 56)
			{
				MainCanvas4.messageQueue.addElement(event.text);
				event.text = null;
				return 1;
			}
			else if (event.type == 57)
			{
				// Round end: every actor snaps home. The menu reopens after a 6-frame fade unless
				// the fight has ended, and the server is notified.
				this.roundNumber++;
				int count = actors.size();

				for (int i = 0; i < count; i++)
				{
					Actor5 member;
					(member = (Actor5) actors.elementAt(i)).posX = member.homeX;
					member.posY = member.homeY;
				}

				if (!this.fightEnded)
				{
					this.fadeTimer = (byte) 6;
					this.showHpBars = true;
				}

				MainCanvas4.sendMessage("eft ");
				return 2;
			}
			else if (event.type == 97)
			{
				// Tiles the animation over the whole screen
				int columns = MainCanvas4.screenWidth / event.delay;
				int rows = MainCanvas4.screenHeight / event.delay;
				int offsetX = MainCanvas4.screenWidth - columns * event.delay >> 1;
				int offsetY = MainCanvas4.screenHeight - rows * event.delay >> 1;
				byte result = 0;

				for (int column = 0; column < columns; column++)
				{
					for (int row = 0; row < rows; row++)
					{
						// Tile results are OR-ed, so the event ends as soon as any tile reports 1.
						result = (byte) (result | playMoveFrame(g, event, offsetX + column * event.delay,
							offsetY + row * event.delay + event.delay,
							offsetX + column * event.delay,
							offsetY + row * event.delay + event.delay, event.timestamp,
							MainCanvas4.frameCounter));
					}
				}

				if (result > 0)
				{
					return 1;
				}
			}
			else if (event.type == 98)
			{
				// Grid coordinates are converted to pixels only on the first frame and written
				// back into the event, so later frames reuse them without converting again.
				if (MainCanvas4.frameCounter == event.timestamp)
				{
					int[] position;
					event.offsetX = (position = computePosition(event.offsetX, event.offsetY))[0];
					event.offsetY = position[1];
				}
				if (playMoveFrame(g, event, event.offsetX, event.offsetY, event.offsetX, event.offsetY,
					event.timestamp, MainCanvas4.frameCounter) > 0)
				{
					return 1;
				}
			}
			else if (event.type == 99)
			{
				// Type 99 finishes on its first due frame without drawing anything.
				return 1;
			}
			else if (event.type == 115)
			{
				int[] position = computePosition(event.offsetX, event.offsetY);
				this.addTextAt(event, position[0], position[1]);
				return 1;
			}
			else if (event.type == 122)
			{
				this.findActorById(event.value);
				Object unusedValue = null;
				int separator;
				if ((separator = event.text.indexOf("\u001e")) > 0)
				{
					String label = event.text.substring(0, separator);
					int value = Integer.parseInt(event.text.substring(separator + 1), 16);
				}
				return 1;
			}
			else if (event.type == 120)
			{
				actor = this.findActorById(event.value);
				int[] destination = computePosition(event.offsetX, event.offsetY);
				SpriteAnimation2 sprite;
				if ((sprite = Actor5.findSprite(actor.spriteId)) != null)
				{
					actor.spriteHeight = sprite.maxLevel;
				}
				else
				{
					actor.spriteWidth = 0;
					actor.spriteHeight = 0;
				}

				destination[0] = destination[0] + actor.spriteWidth / 2 - 8;
				destination[1] = destination[1] + (actor.spriteHeight + 1) / 2;
				if (event.timestamp == MainCanvas4.frameCounter)
				{
					// The per-frame step is fixed on the first frame using integer division. For
					// example, 50 pixels over 4 frames moves 12 per frame, and the last frame
					// snaps to the exact destination.
					actor.tweenX = (destination[0] - actor.posX) / event.repeat;
					actor.tweenY = (destination[1] - actor.posY) / event.repeat;
				}
				// A lowercase tag picks a walking mode: 'd', 'r' and 'u' give 4 and 'l' gives 2.
				// Any other tag is parsed as the mode number itself.
				if (event.tag.charAt(0) >= 97 && event.tag.charAt(0) <= 122)
				{
					if (sprite != null)
					{
						switch (event.tag.charAt(0))
						{
							case 100:
								actor.animMode = 4;
								break;
							case 108:
								actor.animMode = 2;
								break;
							case 114:
								actor.animMode = 4;
								break;
							case 117:
								actor.animMode = 4;
						}
					}
				}
				else
				{
					actor.animMode = (byte) Integer.parseInt(event.tag);
				}

				if (MainCanvas4.frameCounter >= event.timestamp + event.repeat)
				{
					actor.posX = destination[0];
					actor.posY = destination[1];
					// On arrival a walking mode is turned back into its idle mode: 6 becomes 1, 5
					// becomes 3, and any other value is lowered by one, so 4 becomes 3 and 2
					// becomes 1.
					if (actor.animMode == 6)
					{
						actor.animMode = 1;
					}
					else if (actor.animMode == 5)
					{
						actor.animMode = 3;
					}
					else
					{
						actor.animMode = (byte) (actor.animMode - 1);
					}

					return 1;
				}

				// A defeated actor does not move during the tween but still snaps to the
				// destination at the end.
				if (!actor.defeated)
				{
					actor.posX += actor.tweenX;
					actor.posY += actor.tweenY;
				}
			}
			else if (event.type == 114)
			{
				Vector movers;
				(movers = new Vector()).removeAllElements();
				// A value of -1 or below moves every actor home; in that case movers is the shared
				// actors list itself.
				if (event.value > -1)
				{
					movers.addElement(this.findActorById(event.value));
				}
				else
				{
					movers = actors;
				}

				for (int i = 0; i < movers.size(); i++)
				{
					Actor5 mover = (Actor5) movers.elementAt(i);
					if (event.timestamp == MainCanvas4.frameCounter)
					{
						mover.tweenX = (mover.homeX - mover.posX) / event.repeat;
						mover.tweenY = (mover.homeY - mover.posY) / event.repeat;
						if (Actor5.findSprite(mover.spriteId) != null)
						{
							if (mover.side == 0)
							{
								mover.animMode = 1;
							}
							else
							{
								mover.animMode = 3;
							}
						}
					}

					// At the end each mover snaps home and returns to its idle animation, and the
					// event ends on that same frame.
					if (MainCanvas4.frameCounter >= event.timestamp + event.repeat)
					{
						mover.posX = mover.homeX;
						mover.posY = mover.homeY;
						mover.animMode = (byte) mover.idleAnim;
						continue;
					}

					mover.posX += mover.tweenX;
					mover.posY += mover.tweenY;
				}

				if (MainCanvas4.frameCounter >= event.timestamp + event.repeat)
				{
					return 1;
				}
			}
			else if (event.type == 121)
			{
				// This type never returns 1, so it stays in pendingEvents, but its texts are added
				// only once because the helpers clear them.
				actor = this.findActorById(event.value);
				if (event.label != null)
				{
					this.addAttackText(actor, event);
				}

				if (event.icon != null)
				{
					this.addSkillText(actor, event);
				}
			}
			else if (event.type == 113)
			{
				// Starts a shake at once that lasts event.offsetX ticks.
				MainCanvas4.shakePause = 0;
				MainCanvas4.shakeTicks = event.offsetX;
				return 1;
			}
			else if (event.type == 101)
			{
				// Types 101 and 104 re-queue their text as emotion and effect commands, which
				// parseCommand handles on a later pass.
				MainCanvas4.messageQueue.addElement(
					new StringBuffer().append("<r>emotion ").append(event.text).toString());
				return 1;
			}
			else if (event.type == 104)
			{
				MainCanvas4.messageQueue.addElement(
					new StringBuffer().append("<r>effect ").append(event.text).toString());
				return 1;
			}
		}

		return 0;
	}

	// Draws one frame of an event animation, moving from the start point towards the target
	private static byte playMoveFrame(Graphics g, MessageParser event, int fromX,
		int fromY, int toX, int toY, int startTime, int now)
	{
		int frame;
		// Returns -1 before the start frame.
		if ((frame = now - startTime) < 0)
		{
			return -1;
		}
		else
		{
			// The length defaults to 4 frames. With an actor animation it becomes the longer of
			// the actor and effect sequences; an effect alone keeps the default.
			int length = 4;
			int effectLength = 0;
			int actorLength = 0;
			Actor5 actor = null;
			SpriteAnimation2 actorSprite = null;
			SpriteAnimation2 effectSprite = null;
			if (event.minValue != -1 &&
				(actorSprite = Actor5.findSprite(
				(actor = findActorById(event.value)).spriteId)) != null)
			{
				actorLength = actorSprite.sequences[event.minValue].length;
			}

			if (event.maxValue != -1 && (effectSprite = Actor5.findSprite(event.maxValue)) != null)
			{
				effectLength = effectSprite.sequences[event.thirdValue].length;
			}

			if (actorLength > 0)
			{
				length = actorLength > effectLength ? actorLength : effectLength;
			}

			if (frame > length)
			{
				return 1;
			}
			else
			{
				int drawX;
				int drawY;
				if (frame != length)
				{
					// Each frame covers part of the remaining span. From 0 to 100 over length 4,
					// frames 0 to 4 give 25, 33, 50, 100 and 100. The value returns 1 once the
					// frame passes the length.
					drawX = (toX - fromX) / (length - frame) + fromX;
					drawY = (toY - fromY) / (length - frame) + fromY;
				}
				else
				{
					drawX = toX;
					drawY = toY;
				}

				if (actorSprite != null && actorLength > frame)
				{
					actorSprite.draw(g, actor.spriteArgs, drawX, drawY, event.minValue,
						frame);
					// Hides the actor's normal sprite, because draw runs drawActors after the
					// events and skips invisible actors.
					actor.visible = false;
				}

				if (effectSprite != null && effectLength > frame)
				{
					effectSprite.draw(g, null, drawX, drawY, event.thirdValue, frame);
				}

				return 0;
			}
		}
	}

	/**
	 * Queues a damage number above the actor. A "value|n" label sets reverse to n; without a bar,
	 * reverse is random from 0 to 2. A leading '+' is removed before the number is added to
	 * pendingDamage. For example, "+30|1" shows 30 with reverse 1 and adds 30.
	 */
	private void addAttackText(Actor5 actor, MessageParser event)
	{
		FlyingText flyer;
		(flyer = new FlyingText()).pathType = 2;
		int separator;
		if ((separator = event.label.indexOf('|')) == -1)
		{
			flyer.label = event.label;
			flyer.reverse = (byte) (Math.abs(MainCanvas4.random.nextInt()) % 3);
		}
		else
		{
			flyer.label = event.label.substring(0, separator);
			flyer.reverse = Byte
				.parseByte(event.label.substring(separator + 1, event.label.length()));
		}

		flyer.frame = 0;
		flyer.labelAlign = actor.side == 0;
		flyer.x = actor.posX - 8;
		flyer.y = actor.posY - actor.spriteHeight - 8;
		flyer.targetY = flyer.y - 4;
		flyer.targetX = flyer.x;
		flyer.speed = 2;
		this.effects.addElement(flyer);
		event.label = null;
		// The hit timer lets draw keep pendingDamage for 15 frames before clearing it.
		actor.hitTimer = 15;
		if (flyer.label.charAt(0) == 43)
		{
			flyer.label = flyer.label.substring(1);
		}

		actor.pendingDamage += Integer.parseInt(flyer.label);
	}

	/**
	 * Works like addAttackText with path type 1, but records no damage.
	 */
	private void addSkillText(Actor5 actor, MessageParser event)
	{
		FlyingText flyer;
		(flyer = new FlyingText()).pathType = 1;
		int separator;
		if ((separator = event.icon.indexOf('|')) == -1)
		{
			flyer.label = event.icon;
			flyer.reverse = (byte) (Math.abs(MainCanvas4.random.nextInt()) % 3);
		}
		else
		{
			flyer.label = event.icon.substring(0, separator);
			flyer.reverse = Byte
				.parseByte(event.icon.substring(separator + 1, event.icon.length()));
		}

		flyer.frame = 0;
		flyer.labelAlign = actor.side == 0;
		flyer.x = actor.posX - 8;
		flyer.y = actor.posY - actor.spriteHeight - 8;
		flyer.targetY = flyer.y - 4;
		flyer.targetX = flyer.x;
		flyer.speed = 2;
		this.effects.addElement(flyer);
		event.icon = null;
	}

	private void addBubbleText(Actor5 actor, MessageParser event)
	{
		FlyingText flyer;
		(flyer = new FlyingText()).text = new ListItem9();
		flyer.text.setText(event.text, 0, 1000, '9', '9');
		flyer.getWidth();
		// Side 0 texts hug the left edge. Others are right-aligned with a 10-pixel margin, using
		// the width measured just above.
		if (actor.side == 0)
		{
			flyer.x = 0;
		}
		else
		{
			flyer.x = MainCanvas4.screenWidth - flyer.width - 10;
		}

		flyer.y = actor.posY - actor.spriteHeight;
		flyer.frame = 4;
		this.effects.addElement(flyer);
		event.text = null;
	}

	private void addSpeechBubble(Actor5 actor, MessageParser event)
	{
		FlyingText flyer;
		(flyer = new FlyingText()).text = new ListItem9();
		flyer.text.setText(event.text, 0, 1000, '9', '9');
		flyer.getWidth();
		if (actor.side == 0)
		{
			// The text slides across the middle third toward the other side: on a 240-pixel panel
			// a side-0 text runs from 80 to 160.
			flyer.x = this.panelWidth / 3;
			flyer.targetX = this.panelWidth / 3 * 2;
		}
		else
		{
			flyer.x = this.panelWidth / 3 * 2;
			flyer.targetX = this.panelWidth / 3;
		}

		flyer.speed = 3;
		flyer.frame = 4;
		this.effects.addElement(flyer);
		event.text = null;
	}

	private void addBanner(MessageParser event)
	{
		FlyingText banner;
		(banner = new FlyingText()).text = new ListItem9();
		banner.text.setText(event.text, 0, 1000, '9', '9');
		banner.getWidth();
		banner.x = this.panelWidth / 2 - banner.width / 2;
		banner.targetX = banner.x;
		banner.y = this.panelHeight / 4;
		banner.targetY = banner.y;
		banner.speed = 0;
		// The banner stays still at a quarter of the panel height for event.repeat frames.
		banner.frame = event.repeat;
		this.effects.addElement(banner);
		event.text = null;
	}

	private void addTextAt(MessageParser event, int x, int y)
	{
		FlyingText flyer;
		(flyer = new FlyingText()).text = new ListItem9();
		flyer.text.setText(event.text, 0, 1000, '9', '9');
		flyer.getWidth();
		// Centred on the given point, both across and on the font's line height.
		flyer.x = x - (flyer.width >> 1);
		flyer.y = y - (MainCanvas4.fontHeight >> 1);
		flyer.targetX = flyer.x;
		flyer.targetY = flyer.y;
		flyer.speed = 0;
		flyer.frame = 4;
		this.effects.addElement(flyer);
		event.text = null;
	}

	// A negative column refers to the actor with the given id (-1 top, -2 feet, else below);
	// below 22 it is a grid cell centre, below 44 a cell corner
	private static int[] computePosition(int column, int row)
	{
		int[] position = new int[2];
		if (column < 0)
		{
			// Example: column -1 with row 7 gives actor 7's x and the middle of its sprite height.
			Actor5 actor = findActorById(row);
			position[0] = actor.posX;
			if (column == -1)
			{
				position[1] = actor.posY - actor.spriteHeight / 2;
			}
			else if (column == -2)
			{
				position[1] = actor.posY;
			}
			else
			{
				position[1] = actor.posY + actor.spriteHeight / 2;
			}
		}
		else if (column < 22)
		{
			// A cell centre. For example, cell (3,10) on a 240 x 320 screen gives (10 + 30 + 5, 4
			// + 120 + 6) = (45, 130).
			position[0] = gridOffsetX + cellWidth * column + (cellWidth >> 1);
			position[1] = gridOffsetY + cellHeight * row + (cellHeight >> 1);
		}
		else if (column < 44)
		{
			// A cell corner, with the column offset by 22 and the row by 26. Columns of 44 and
			// above leave the result at (0, 0).
			position[0] = gridOffsetX + cellWidth * (column - 22);
			position[1] = gridOffsetY + cellHeight * (row - 26);
		}

		return position;
	}

	/**
	 * Walks actors in order and stops at the first npcId match. With no match it returns the last
	 * actor examined, and it returns null only when the list is empty.
	 */
	private static Actor5 findActorById(int id)
	{
		Actor5 actor = null;
		int count = actors.size();

		for (int i = 0; i < count; i++)
		{
			actor = (Actor5) actors.elementAt(i);
			if (id == actor.npcId)
			{
				break;
			}
		}

		return actor;
	}

	/**
	 * Leaves target selection without touching menuIndex, and removes the highlight from every
	 * actor.
	 */
	private void clearSelection()
	{
		this.actionMode = -1;
		Object unused = null;
		int count = actors.size();

		for (int i = 0; i < count; i++)
		{
			Actor5 actor;
			(actor = (Actor5) actors.elementAt(i)).selected = false;
		}
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("pg");
		battleSpeed = 0;
	}

	/**
	 * Resets the shared static state. actors stays null until the next constructor call rebuilds
	 * it.
	 */
	public static void staticSuperCleaningRoutine()
	{
		actors = null;
		gridOffsetX = 0;
		gridOffsetY = 0;
		cellWidth = 0;
		cellHeight = 0;
		battleSpeed = 0;
	}
}
