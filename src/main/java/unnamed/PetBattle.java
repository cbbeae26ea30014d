package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class PetBattle implements Drawable {
	public static Vector units;
	public Vector actions;
	public Vector bubbles;
	public Image background;
	public String skillText;
	public String petSkillText;
	public String itemText;
	public boolean showHpBars;
	public int ownUnitId;
	public byte actionType;
	public String actionText;
	public int ownPetCount;
	public boolean menuOpen;
	public int countdown;
	public boolean userControlled;
	public boolean fightEnded;
	public byte fadeTimer;
	public boolean silenced;
	public byte targetIndex;
	public byte menuIndex;
	public byte roundNumber;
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
	public String[][] menuLabels = { { "\u666e\u901a\u653b\u51fb", "\u5ba0\u7269\u653b\u51fb" }, { "\u4f7f\u7528\u6280\u80fd", "\u5ba0\u7269\u6280\u80fd" },
			{ "\u4f7f\u7528\u7269\u54c1" }, { "\u9632\u5fa1" }, { "\u9003\u8dd1" } };

	static {
		MultiME.classLoaded("ia");
		modeIndex = 0;
	}

	public PetBattle() {
		countdown = 25;
		menuIndex = -1;
		roundNumber = 1;
		screenWidth = Game.width;
		screenHeight = Game.height;
		statusImage = Game.loadImage("sa");
		cellWidth = screenWidth / 22;
		cellHeight = screenHeight / 26;
		gridX = screenWidth - (cellWidth * 22) >> 1;
		gridY = screenHeight - (cellHeight * 26) >> 1;
		Game.shakeFrames = Game.shakeDelay = -1;
		Game.shakeY = Game.shakeX = 0;

		String message;
		for (int index = 0; index < Game.pendingMessages.size(); index++)
			if ((message = (String) Game.pendingMessages.elementAt(index)).startsWith("<pmg")) Game.pendingMessages.setElementAt("", index);

		units = new Vector();
		actions = new Vector();
		bubbles = new Vector();
		actionType = -1;
		autoImage = Game.loadImage("auto");
		bloodImage = Game.loadImage("blood");
		fmenuImage = Game.loadImage("fmenu");
		for (int index = 0; index < Game.uiLayer.screens.size(); index++)
			if (!Game.uiLayer.screens.elementAt(index).equals(Game.uiLayer.defaultScreen)) Game.uiLayer.screens.removeElementAt(index);
		Game.uiLayer.busy = false;
		Game.inputLocked = false;
	}

	public final int lookup(int keyCode) {
		if (keyCode == -1000) return -1000;
		if (keyCode == 42) {
			modeIndex = (byte) ((modeIndex + 1) % 3);
			return -1000;
		}
		int digit = keyCode - 48;
		int gameAction = Game.mapKeyCode(keyCode);
		boolean autoFight = Game.ready;
		if (digit == 1 || digit == 3) {
			Game.sendCommand("\u001cf" + String.valueOf(digit));
		} else if (digit == 7) {
			Game.sendCommand("\u001c" + String.valueOf(digit));
		} else if (digit == 9) {
			Game.sendCommand("f9");
			Game.ready = !Game.ready;
			Game.uiLayer.showChat("<msg>\u6b63\u5728" + (Game.ready ? "\u6253\u5f00" : "\u5173\u95ed") + "\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85");
			if (!Game.ready) {
				menuIndex = -1;
				showHpBars = false;
			}
		} else if (menuIndex >= 0 && !autoFight) {
			if (gameAction == 2) {
				if (silenced && menuIndex == 2) menuIndex -= 2;
				else menuIndex--;
				if (menuIndex < 0) menuIndex = 4;
			} else if (gameAction == 5) {
				if (silenced && menuIndex == 0) menuIndex += 2;
				else menuIndex++;
				if (menuIndex > 4) menuIndex = 0;
			} else if (gameAction == 8 || keyCode == -6) {
				if (userControlled || menuOpen) {
					if (ownPetCount > 0) {
						if (menuIndex == 0) {
							actionType = 2;
							showHpBars = true;
							targetIndex = 0;
							actionText = "peta ";
							selectTarget(actionType, true);
						} else if (menuIndex == 2) {
							if (itemText == null) {
								Game.uiLayer.showText("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
							} else if (Game.sessionStore.getText(itemText, Game.tick) != null) Game.uiLayer.showText((String) Game.sessionStore.getText(itemText, Game.tick),
									true);
							else Game.uiLayer.showText(itemText, true);
						} else if (menuIndex == 1) {
							if (petSkillText == null) Game.uiLayer.showText("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
							else if (Game.sessionStore.getText(petSkillText, Game.tick) != null) Game.uiLayer.showText((String) Game.sessionStore.getText(petSkillText,
									Game.tick), true);
							else Game.uiLayer.showText(petSkillText, true);
						} else if (menuIndex == 4) {
							Game.sendCommand("pete");
							openMainMenu();
							menuIndex = -1;
						} else if (menuIndex == 3) {
							Game.sendCommand("petr");
							openMainMenu();
						}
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
						Game.uiLayer.showText("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
					} else Game.uiLayer.showText(itemText, true);
					menuIndex = -1;
				} else if (menuIndex == 1) {
					if (skillText == null) {
						Game.uiLayer.showText("<pmg(g:z)>\u4f60\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u6218\u6597\u6280\u80fd\u3002");
					} else if (Game.sessionStore.getText(skillText, Game.tick) != null) Game.uiLayer.showText((String) Game.sessionStore.getText(skillText, Game.tick),
							true);
					else Game.uiLayer.showText(skillText, true);
					menuIndex = -1;
				} else if (menuIndex == 4) {
					Game.sendCommand("escape");
					openMainMenu();
				} else if (menuIndex == 3) {
					Game.sendCommand("recovery");
					openMainMenu();
				}
				Game.pushPath("<r>fmenu", 'a');
			}
		} else if (actionType >= 0 && !autoFight) {
			if (gameAction == 8 || keyCode == -6) {
				ImageLoader target = (ImageLoader) units.elementAt(targetIndex);
				Game.sendCommand(actionText + target.unitId);
				clearTargets();
				showHpBars = false;
				Game.screenStack.removeAllElements();
				if (!userControlled) openMainMenu();
			} else if (gameAction == 1) selectTarget(actionType, false);
			else if (gameAction == 6) selectTarget(actionType, true);
			else if (keyCode == -7) {
				showHpBars = false;
				clearTargets();
				Game.pendingMessages.addElement(Game.screenStack.peek());
				actionText = "";
				menuIndex = 0;
			}
		}
		return -1000;
	}

	public final int[] transform(int[] point) {
		if (point != null) {
			if (Game.isInLeftButton(point)) {
				lookup(-6);
				return null;
			}
			if (Game.isInRightButton(point)) {
				lookup(-7);
				return null;
			}
			if (menuIndex != -1) {
				int slot;
				int left;
				for (left = screenWidth / 2 - 86 + 3, slot = 0; slot < 5; slot++) {
					if (Game.isInside(point, left + slot * 34, Game.height * 3 / 4, 34, 34)) {
						if (menuIndex != slot) menuIndex = (byte) slot;
						else lookup(-6);
						return null;
					}
				}
			}
			if (actionType >= 0 && !Game.ready) {
				Sprite2 sprite = null;
				int index;
				for (index = 0; index < units.size(); index++) {
					int mode = 10000;
					ImageLoader unit = (ImageLoader) units.elementAt(index);
					if (unit.spriteId != -1) sprite = ImageLoader.getSprite(unit.spriteId);
					if (sprite == null) sprite = ImageLoader.getSprite(54);
					if (Game.isInside(point, unit.homeX + 8 - 20, unit.homeY - sprite.maxHeight, 40, sprite.maxHeight)) {
						if (unit.side == 0 && !unit.enemy) {
							mode = 1;
						} else if (unit.side == 1 && !unit.enemy) {
							mode = 2;
						} else if (unit.unitId == ownUnitId) { /* self */
							mode = 6;
						} else if (unit.side == 0 && unit.enemy) {
							mode = 7;
						}
						if (mode == actionType) {
							if (targetIndex != index) {
								((ImageLoader) units.elementAt(targetIndex)).selected = false;
								targetIndex = (byte) index;
								unit.selected = true;
							} else lookup(-6);
							return null;
						}
					}
				}
			}

			if (Game.ready) {
				int width;
				width = Game.width;
				if (Game.isInside(point, width / 2 - 52, Game.fontHeight, 104, 13)) {
					lookup(57);
					return null;
				}
			}
			if (Game.handlePadTouch(this)) return null;
		} else if (Game.lastPointer != null && menuIndex != -1) {
			int slot;
			int left;
			for (left = screenWidth / 2 - 86 + 3, slot = 0; slot < 5; slot++) {
				if (Game.isInside(Game.lastPointer, left + slot * 34, Game.height * 3 / 4, 34, 34)) {
					if (Game.pointerHoldTicks > 7) {
						lookup(-6);
						Game.lastPointer = null;
						return null;
					}
				}
			}
		}
		return null;
	}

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

	public final void draw(Graphics g) {
		byte actionDoneCodes[];
		int r;
		int actionCount;
		g.setColor(0);
		g.fillRect(0, 0, Game.width, Game.height);
		if (fadeTimer > 0 && !Game.ready) {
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
		g.setClip(0, 0, Game.width, Game.height);
		for (int k = 0; k < units.size(); k++) {
			ImageLoader spr = (ImageLoader) units.elementAt(k);
			spr.visible = true;
		}
		actionDoneCodes = new byte[actionCount];
		for (r = 0; r < actionCount; r++) {
			actionDoneCodes[r] = runAction(g, (Packet) actions.elementAt(r));
		}

		for (r = actionCount - 1; r >= 0; r--) {
			if (actionDoneCodes[r] != 0) {
				actions.removeElementAt(r);
			}
		}
		drawUnits(g, units);

		for (r = bubbles.size() - 1; r >= 0; r--) {
			SlideEffect bubble;
			if ((bubble = (SlideEffect) bubbles.elementAt(r)).drawStep(g, Game.tick)) {
				bubbles.removeElementAt(r);
			}
		}

		for(int index = 0; index < units.size(); ++index) {
			ImageLoader unit = (ImageLoader)units.elementAt(index);
			int x = unit.x - 8;
			int y = unit.y;

			if(unit.hitTimer > 0) {
				unit.hitTimer--;
			} else {
				unit.hpDelta = 0;
			}

			if(showHpBars) {
				if(bloodImage == null) {
					bloodImage = Game.loadImage("blood");
				}

				g.setClip(x - 1, y, 22, 7);
				g.drawImage(bloodImage, x - 1, y, 20);
				if(unit.facing == 1) {
					g.setClip(x + 1, y + 1, (unit.hpCurrent + 4) / 5, 2);
				} else {
					g.setClip(x + (20 - (unit.hpCurrent + 4) / 5), y + 1, (unit.hpCurrent + 4) / 5, 2);
				}

				g.drawImage(bloodImage, x - 22, y, 20);
				g.setColor(255);
				if(unit.facing == 1) {
					g.setClip(x + 1, y + 4, (unit.hpMax + 4) / 5, 2);
				} else {
					g.setClip(x + (20 - (unit.hpMax + 4) / 5), y + 4, (unit.hpMax + 4) / 5, 2);
				}

				g.drawImage(bloodImage, x - 22, y, 20);
			}
		}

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

		for(r = 0; r < units.size(); ++r) {
			ImageLoader unit = (ImageLoader)units.elementAt(r);
			int baseY = unit.y - 16;
			if(unit.bubbleTexts != null && unit.bubbleTimer > 0) {
				int bubbleWidth = unit.bubbleTexts[0].width;
				int bubbleX = unit.x - bubbleWidth / 2 + 8;
				if(unit.bubbleX > -1) {
					bubbleX = unit.bubbleX;
					baseY = unit.bubbleY;
				}

				if(bubbleX < 5) {
					bubbleX = 5;
				}

				if(bubbleX > Game.width - bubbleWidth - 9) {
					bubbleX = Game.width - bubbleWidth - 9;
				}

				--unit.bubbleTimer;
				g.setClip(0, 0, Game.width, Game.height);
				int bubbleHeight;
				if(unit.bubbleTexts[1] == null) {
					bubbleHeight = unit.bubbleTexts[0].height;
				} else {
					bubbleHeight = (Game.fontHeight + 4) * 2;
				}

				g.setColor(16777215);
				g.fillRoundRect(bubbleX - 4, baseY - unit.spriteHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
				g.setColor(0);
				g.drawRoundRect(bubbleX - 4, baseY - unit.spriteHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
				int offset = 0;

				for(int line = 0; line < 2 && unit.bubbleTexts[line] != null; ++line) {
					unit.bubbleTexts[line].draw(g, 16777215, bubbleX, baseY - unit.spriteHeight - 0 - bubbleHeight + offset, false);
					offset += unit.bubbleTexts[line].height;
				}

				// arrow under the bubble, kept within its edges
				int pointerX;
				if((pointerX = unit.x + 8) < bubbleX + 20) {
					pointerX = bubbleX + 20;
				} else if(pointerX > bubbleX + bubbleWidth - 20) {
					pointerX = bubbleX + bubbleWidth - 20;
				}

				if(statusImage == null) {
					statusImage = Game.loadImage("sa");
				}

				g.drawImage(statusImage, pointerX, baseY - unit.spriteHeight - 0, 17);
			} else {
				unit.bubbleTexts = null;
				if(unit.effectType >= 0) {
					unit.drawAt(g, unit.x, baseY - unit.spriteHeight);
				}
			}
		}

		if(Game.ready) {
			g.setClip(0, 0, Game.width, Game.height);
			if(autoImage == null) {
				autoImage = Game.loadImage("auto");
			}

			g.drawImage(autoImage, Game.width / 2 - 52, Game.fontHeight, 20);
		} else {
			if(countdown >= 0) {
				Game.instance.drawIcon(g, screenWidth / 2 - 17, screenHeight - 16, 36 + Game.tick % 4);
				Game.instance.drawNumberString(g, screenWidth / 2, screenHeight - 13, String.valueOf(countdown), 0, -1);
				if(Game.tick % 10 == 0) {
					--countdown;
				}

				if(countdown < 0) {
					clearTargets();
				}
			}

			if(menuIndex >= 0 && menuIndex <= 4) {
				drawPortrait(g, screenWidth / 2 - 80, Game.height * 3 / 4, menuIndex);
				Game.instance.drawFooterLabels(g, "\u786e\u5b9a", null, false);
				if(ownPetCount > 0 && (userControlled || menuOpen)) {
					Game.drawColoredText(g, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215, 20);
				}
			}

			if(actionType >= 0) {
				Game.instance.drawFooterLabels(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
			}

			if(actionType == 2 || actionType == 11) {
				Game.drawColoredText(g, 0, 0, "\u8bf7\u9009\u62e9\u76ee\u6807", 16777215, 20);
			}

			Game.drawColoredText(g, (Game.width - Game.font.stringWidth("\u7b2c" + roundNumber + "\u56de\u5408")) / 2, 0, "\u7b2c" + roundNumber + "\u56de\u5408", 16777215, 20);
		}
	}

	private static void drawUnits(Graphics g, Vector units) {
		for(int i = 0; i < units.size(); ++i) {
			ImageLoader unit = (ImageLoader)units.elementAt(i);
			int x = unit.x;
			int y = unit.y;
			if(unit.visible) {
				if(!Game.fightHidden) {
					g.setClip(0, 0, Game.width, Game.height);
					g.setColor(0);
					g.drawString(unit.labels[0], x + 1, unit.y - unit.spriteHeight - Game.fontHeight, 17);
					g.setColor(16777215);
					g.drawString(unit.labels[0], x, unit.y - unit.spriteHeight - Game.fontHeight - 1, 17);
				}

				Sprite2 sprt = null;
				if(unit.spriteId != -1) {
					sprt = ImageLoader.getSprite(unit.spriteId);
				}

				if(sprt == null) {
					return;
				}

				if(unit.enemy) {
					if(unit.unitId < 20) {
						unit.animFrame = 14;
					} else {
						unit.animFrame = 13;
					}
				}

				unit.spriteHeight = sprt.maxHeight;
				sprt.draw(g, unit.spriteFrames, x, y, unit.animFrame, Game.tick);
				if(unit.facing == 1) {
					x = x + 20;
				} else {
					x = x - 20;
				}

				int markerY = y - unit.spriteHeight / 2;
				if(unit.selected) {
					markerY -= 2;
					if(unit.side == 0) {
						if(unit.facing == 1) {
							Game.instance.drawIcon(g, x + 10, markerY, 40);
						} else {
							Game.instance.drawIcon(g, x + 10, markerY, 41);
						}
					} else if(unit.facing == 0) {
						Game.instance.drawIcon(g, x, markerY, 41);
					} else {
						Game.instance.drawIcon(g, x, markerY, 40);
					}
				}

				if(unit.selected) {
					int posX = unit.x;
					int labelY = unit.y - unit.spriteHeight - Game.fontHeight - 10;
					Game.drawColoredText(g, posX + 1, labelY + 10, unit.labels[0], 0, 17);
					Game.drawColoredText(g, posX, labelY + 9, unit.labels[0], unit.colors[0], 17);
				}
			}
		}

	}

	private ImageLoader selectTarget(int mode, boolean forward) {
		if(mode == 8) {
			return null;
		}

		int size = this.units.size();

		for(int index = 0; index < size; ++index) {
			ImageLoader unit = (ImageLoader)this.units.elementAt(index);
			unit.selected = false;
		}

		if(mode == 8) {
			this.units.elementAt(this.targetIndex);
			int next;
			if((next = this.targetIndex + 1) < size) {
				ImageLoader unit = (ImageLoader)this.units.elementAt(next);
				this.targetIndex = (byte)next;
				unit.selected = true;
				return unit;
			}

			if(0 <= this.targetIndex) {
				ImageLoader unit = (ImageLoader)this.units.elementAt(0);
				this.targetIndex = 0;
				unit.selected = true;
				return unit;
			}
		}

		ImageLoader candidate;
		int index;
		if(forward) {
			for(index = this.targetIndex + 1; index < size; ++index) {
				candidate = (ImageLoader)this.units.elementAt(index);
				if(this.matchesTarget(mode, candidate)) {
					this.targetIndex = (byte)index;
					candidate.selected = true;
					return candidate;
				}
			}

			for(index = 0; index <= this.targetIndex; ++index) {
				candidate = (ImageLoader)this.units.elementAt(index);
				if(this.matchesTarget(mode, candidate)) {
					this.targetIndex = (byte)index;
					candidate.selected = true;
					return candidate;
				}
			}
		} else {
			for(index = this.targetIndex - 1; index >= 0; --index) {
				candidate = (ImageLoader)this.units.elementAt(index);
				if(this.matchesTarget(mode, candidate)) {
					this.targetIndex = (byte)index;
					candidate.selected = true;
					return candidate;
				}
			}

			for(index = size - 1; index >= this.targetIndex; --index) {
				candidate = (ImageLoader)this.units.elementAt(index);
				if(this.matchesTarget(mode, candidate)) {
					this.targetIndex = (byte)index;
					candidate.selected = true;
					return candidate;
				}
			}
		}

		return null;
	}

	private boolean matchesTarget(int mode, ImageLoader unit) {
		switch (mode) {
		case 0:
			if (unit.unitId == ownUnitId + 3)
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
			if (unit.unitId == ownUnitId)/* self */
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

	private byte runAction(Graphics g, Packet packet) {
		if (Game.tick < packet.timeout)
			return 0;
		int fr = Game.tick - packet.timeout;
		ImageLoader meleeOwner;

		if (packet.type == '0') {
			meleeOwner = findUnitById(packet.primary);
			if (fr < 2) {
				if (meleeOwner.facing == 1)
					meleeOwner.x -= 8;
				else
					meleeOwner.x += 8;
			}
			if (packet.label != null)
				addSpeechBubble(meleeOwner, packet);
			if (packet.caption != null)
				addShoutBubble(meleeOwner, packet);
			if (packet.text != null)
				addImageBubble(meleeOwner, packet);
			if (fr >= 4) {
				meleeOwner.x = meleeOwner.homeX + (meleeOwner.facing * 2 - 1) * 16;
				meleeOwner.y = meleeOwner.homeY;
			}
			if (packet.extraA != -1) {
				if (playEffect(g, packet, meleeOwner.x, meleeOwner.y, meleeOwner.x, meleeOwner.y, packet.timeout, Game.tick) > 0)
					return 1;
			} else if (fr >= 2)
				return 1;
		} else if (packet.type == '1') {
			ImageLoader meleeOwner1 = findUnitById(packet.primary);
			ImageLoader meleeTarget = findUnitById(packet.secondary);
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
			if (packet.text != null)
				addCenterBubble(meleeOwner1, packet);
			if (fr > 4) {
				meleeOwner1.x = meleeOwner1.homeX + (meleeOwner1.side * -2 + 1) * 16;
				meleeOwner1.y = meleeOwner1.homeY;
				return 1;
			}
		} else if (packet.type == '2') {
			meleeOwner = findUnitById(packet.primary);
			if (packet.text != null)
				addImageBubble(meleeOwner, packet);
			if (fr > 2 && packet.label != null)
				addSpeechBubble(meleeOwner, packet);
			if (packet.caption != null)
				addShoutBubble(meleeOwner, packet);
			if (playEffect(g, packet, meleeOwner.x, meleeOwner.y, meleeOwner.x, meleeOwner.y, packet.timeout, Game.tick) > 0)
				return 1;
		} else if (packet.type == '3') {
			meleeOwner = findUnitById(packet.primary);
			int ownerX = meleeOwner.x;
			int ownerY = meleeOwner.y;
			int targetX;
			int targetY;
			if (packet.secondary == -1) {
				if (meleeOwner.side == 0)
					targetX = 32;
				else
					targetX = screenWidth - 32;
				ownerY = targetY = screenHeight / 2;
			} else if (packet.secondary == 0) {
				if (meleeOwner.side == 0)
					targetX = screenWidth - 32;
				else
					targetX = 32;
				ownerY = targetY = screenHeight / 2;
			} else {
				ImageLoader target = findUnitById(packet.secondary);
				targetX = target.x;
				targetY = target.y;
			}
			if (packet.text != null)
				addCenterBubble(meleeOwner, packet);
			if (playEffect(g, packet, ownerX, ownerY, targetX, targetY, packet.timeout, Game.tick) > 0)
				return 1;
		} else if (packet.type == '4') {
			meleeOwner = findUnitById(packet.primary);
			meleeOwner.enemy = true;
			return 1;
		} else if (packet.type == '5') {
			meleeOwner = findUnitById(packet.primary);
			meleeOwner.enemy = false;
			if (meleeOwner.facing == 0)
				meleeOwner.animFrame = 1;
			else
				meleeOwner.animFrame = 3;
			return 1;
		} else if (packet.type == '6') {
			meleeOwner = findUnitById(packet.primary);
			if (meleeOwner != null)
				meleeOwner.x = meleeOwner.homeX + 16 * (meleeOwner.side * 2 - 1);
			return 1;
		} else if (packet.type == '7') {
			addBanner(packet);
			packet.text = null;
			return 1;
		} else if (packet.type == '8') {
			Game.pendingMessages.addElement(packet.text);
			packet.text = null;
			return 1;
		} else if (packet.type == '9') {
			roundNumber++;
			int size = units.size();
			for (int index = 0; index < size; index++) {
				ImageLoader unit = (ImageLoader) units.elementAt(index);
				unit.x = unit.homeX;
				unit.y = unit.homeY;
			}
			if (!fightEnded) {
				fadeTimer = 6;
				showHpBars = true;
			}
			Game.sendCommand("eft ");
			return 2;
		} else if (packet.type == 'a') {
			// tile the effect over the whole screen, centred
			int columns = Game.width / packet.index;
			int rows = Game.height / packet.index;
			int left = Game.width - columns * packet.index >> 1;
			int top = Game.height - rows * packet.index >> 1;
			int result = 0;
			for (int column = 0; column < columns; column++) {
				for (int row = 0; row < rows; row++) {
					result |= playEffect(g, packet, left + column * packet.index, top + row * packet.index + packet.index, left + column * packet.index, top + row
							* packet.index + packet.index, packet.timeout, Game.tick);
				}
			}
			if (result > 0)
				return 1;
		} else if (packet.type == 'b') {
			if (Game.tick == packet.timeout) {
				int[] position = computePosition(packet.codeFrom, packet.codeTo);
				packet.codeFrom = position[0];
				packet.codeTo = position[1];
			}
			if (playEffect(g, packet, packet.codeFrom, packet.codeTo, packet.codeFrom, packet.codeTo, packet.timeout, Game.tick) > 0)
				return 1;
		} else if (packet.type == 'c') {
			return 1;
		} else if (packet.type == 's') {
			int[] position = computePosition(packet.codeFrom, packet.codeTo);
			addTextAt(packet, position[0], position[1]);
			return 1;
		} else if (packet.type == 'z') {
			findUnitById(packet.primary);
			int separator;
			if ((separator = packet.text.indexOf("\u001e")) > 0) {
				packet.text.substring(0, separator);
				Integer.parseInt(packet.text.substring(separator + 1), 16);
			}
			return 1;
		} else if (packet.type == 'x') {
			meleeOwner = findUnitById(packet.primary);
			int[] position = computePosition(packet.codeFrom, packet.codeTo);
			Sprite2 sprt = ImageLoader.getSprite(meleeOwner.spriteId);
			if (sprt != null)
				meleeOwner.spriteHeight = sprt.maxHeight;
			else {
				meleeOwner.spriteWidth = 0;
				meleeOwner.spriteHeight = 0;
			}
			position[0] = position[0] + meleeOwner.spriteWidth / 2 - 8;
			position[1] = position[1] + (meleeOwner.spriteHeight + 1) / 2;
			if (packet.timeout == Game.tick) {
				meleeOwner.stepX = (position[0] - meleeOwner.x) / packet.count;
				meleeOwner.stepY = (position[1] - meleeOwner.y) / packet.count;
			}
			if (packet.suffix.charAt(0) >= 'a' && packet.suffix.charAt(0) <= 'z') {
				if (sprt != null)
					switch (packet.suffix.charAt(0)) {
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
				meleeOwner.animFrame = (byte) Integer.parseInt(packet.suffix);
			if (Game.tick >= packet.timeout + packet.count) {
				meleeOwner.x = position[0];
				meleeOwner.y = position[1];
				if (meleeOwner.animFrame == 6)
					meleeOwner.animFrame = 1;
				else if (meleeOwner.animFrame == 5)
					meleeOwner.animFrame = 3;
				else
					meleeOwner.animFrame--;
				return 1;
			}
			if (!meleeOwner.enemy) {
				meleeOwner.x += meleeOwner.stepX;
				meleeOwner.y += meleeOwner.stepY;
			}
		} else if (packet.type == 'r') {
			Vector targets = new Vector();
			targets.removeAllElements();
			if (packet.primary > -1)
				targets.addElement(findUnitById(packet.primary));
			else
				targets = units;
			for (int index = 0; index < targets.size(); index++) {
				ImageLoader unit = (ImageLoader) targets.elementAt(index);
				if (packet.timeout == Game.tick) {
					unit.stepX = (unit.homeX - unit.x) / packet.count;
					unit.stepY = (unit.homeY - unit.y) / packet.count;
					if (ImageLoader.getSprite(unit.spriteId) != null) {
						if (unit.side == 0)
							unit.animFrame = 1;
						else
							unit.animFrame = 3;
					}
				}
				if (Game.tick >= packet.timeout + packet.count) {
					unit.x = unit.homeX;
					unit.y = unit.homeY;
					unit.animFrame = (byte) unit.restoreFrame;
					return 1;
				}
				unit.x += unit.stepX;
				unit.y += unit.stepY;
			}
		} else if (packet.type == 'y') {
			meleeOwner = findUnitById(packet.primary);
			if (packet.label != null)
				addSpeechBubble(meleeOwner, packet);
			if (packet.caption != null)
				addShoutBubble(meleeOwner, packet);
		} else if (packet.type == 'q') {
			Game.shakeDelay = 0;
			Game.shakeFrames = packet.codeFrom;
			return 1;
		} else if (packet.type == 'e') {
			Game.pendingMessages.addElement("<r>emotion " + packet.text);
			return 1;
		} else if (packet.type == 'h') {
			Game.pendingMessages.addElement("<r>effect " + packet.text);
			return 1;
		}
		return 0;
	}

	private static byte playEffect(Graphics g, Packet packet, int fromX, int fromY, int toX, int toY, int timeout, int tick) {
		int frame = tick - timeout;
		if (frame < 0) return -1;

		int length = 4;
		int effectFrames = 0;
		int unitFrames = 0;
		ImageLoader unit = null;
		Sprite2 unitSprite = null;
		Sprite2 effectSprite = null;
		if (packet.extraA != -1 && (unitSprite = ImageLoader.getSprite((unit = findUnitById(packet.primary)).spriteId)) != null) {
			unitFrames = unitSprite.sequences[packet.extraA].length;
		}
		if (packet.extraB != -1 && (effectSprite = ImageLoader.getSprite(packet.extraB)) != null) {
			effectFrames = effectSprite.sequences[packet.extraC].length;
		}
		if (unitFrames > 0) length = unitFrames > effectFrames ? unitFrames : effectFrames;
		if (frame > length) return 1;
		int drawX;
		int drawY;
		if (frame != length) {
			drawX = (toX - fromX) / (length - frame) + fromX;
			drawY = (toY - fromY) / (length - frame) + fromY;
		} else {
			drawX = toX;
			drawY = toY;
		}
		if (unitSprite != null && unitFrames > frame) {
			unitSprite.draw(g, unit.spriteFrames, drawX, drawY, packet.extraA, frame);
			unit.visible = false;
		}
		if (effectSprite != null && effectFrames > frame) effectSprite.draw(g, null, drawX, drawY, packet.extraC, frame);
		return 0;
	}

	private void addSpeechBubble(ImageLoader owner, Packet packet) {
		SlideEffect bubble = new SlideEffect();
		bubble.font = 2;
		int separator = packet.label.indexOf('|');
		if (separator == -1) {
			bubble.text = packet.label;
			bubble.keyIndex = (byte) (Math.abs(Game.random.nextInt()) % 3);
		} else {
			bubble.text = packet.label.substring(0, separator);
			bubble.keyIndex = Byte.parseByte(packet.label.substring(separator + 1, packet.label.length()));
		}
		bubble.effectFont = 0;
		bubble.reverse = owner.side == 0;
		bubble.x = owner.x - 8;
		bubble.y = owner.y - owner.spriteHeight - 8;
		bubble.targetY = bubble.y - 4;
		bubble.targetX = bubble.x;
		bubble.delay = 2;
		bubbles.addElement(bubble);
		packet.label = null;
		owner.hitTimer = 15;
		if (bubble.text.charAt(0) == '+') bubble.text = bubble.text.substring(1);
		owner.hpDelta += Integer.parseInt(bubble.text);
	}

	private void addShoutBubble(ImageLoader unit, Packet packet) {
		SlideEffect bubble = new SlideEffect();
		bubble.font = 1;
		int separator;
		if ((separator = packet.caption.indexOf('|')) == -1) {
			bubble.text = packet.caption;
			bubble.keyIndex = (byte) (Math.abs(Game.random.nextInt()) % 3);
		} else {
			bubble.text = packet.caption.substring(0, separator);
			bubble.keyIndex = Byte.parseByte(packet.caption.substring(separator + 1, packet.caption.length()));
		}
		bubble.effectFont = 0;
		bubble.reverse = unit.side == 0;
		bubble.x = unit.x - 8;
		bubble.y = unit.y - unit.spriteHeight - 8;
		bubble.targetY = bubble.y - 4;
		bubble.targetX = bubble.x;
		bubble.delay = 2;
		bubbles.addElement(bubble);
		packet.caption = null;
	}

	private void addImageBubble(ImageLoader unit, Packet packet) {
		SlideEffect bubble = new SlideEffect();
		bubble.sprite = new TextWrapper();
		bubble.sprite.wrap(packet.text, 0, 1000, '9', '9');
		bubble.getWidth();
		if (unit.side == 0) {
			bubble.x = 0;
		} else {
			bubble.x = Game.width - bubble.width - 10;
		}

		bubble.y = unit.y - unit.spriteHeight;
		bubble.effectFont = 4;
		bubbles.addElement(bubble);
		packet.text = null;
	}

	private void addCenterBubble(ImageLoader unit, Packet packet) {
		SlideEffect bubble = new SlideEffect();
		bubble.sprite = new TextWrapper();
		bubble.sprite.wrap(packet.text, 0, 1000, '9', '9');
		bubble.getWidth();
		if (unit.side == 0) {
			bubble.x = screenWidth / 3;
			bubble.targetX = screenWidth / 3 * 2;
		} else {
			bubble.x = screenWidth / 3 * 2;
			bubble.targetX = screenWidth / 3;
		}

		bubble.delay = 3;
		bubble.effectFont = 4;
		bubbles.addElement(bubble);
		packet.text = null;
	}

	private void addBanner(Packet packet) {
		SlideEffect banner = new SlideEffect();
		banner.sprite = new TextWrapper();
		banner.sprite.wrap(packet.text, 0, 1000, '9', '9');
		banner.getWidth();
		banner.x = screenWidth / 2 - banner.width / 2;
		banner.targetX = banner.x;
		banner.y = screenHeight / 4;
		banner.targetY = banner.y;
		banner.delay = 0;
		banner.effectFont = packet.count;
		bubbles.addElement(banner);
		packet.text = null;
	}

	/* a negative column gives a point on the unit whose id is passed as row */
	private static int[] computePosition(int column, int row) {
		int[] position = new int[2];
		if (column < 0) {
			ImageLoader unit = findUnitById(row);
			position[0] = unit.x;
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

	private void addTextAt(Packet packet, int x, int y) {
		SlideEffect label = new SlideEffect();
		label.sprite = new TextWrapper();
		label.sprite.wrap(packet.text, 0, 1000, '9', '9');
		label.getWidth();
		label.x = x - (label.width >> 1);
		label.y = y - (Game.fontHeight >> 1);
		label.targetX = label.x;
		label.targetY = label.y;
		label.delay = 0;
		label.effectFont = 4;
		bubbles.addElement(label);
		packet.text = null;
	}

	private static ImageLoader findUnitById(int id) {
		ImageLoader unit = null;
		int size = units.size();

		for (int i = 0; i < size; ++i) {
			unit = (ImageLoader) units.elementAt(i);
			if (id == unit.unitId)
				break;
		}

		return unit;
	}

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

	private void clearTargets() {
		actionType = -1;
		int size = units.size();
		for (int i = 0; i < size; ++i) {
			ImageLoader unit = (ImageLoader) units.elementAt(i);
			unit.selected = false;
		}
	}

	private byte handleMessage(String command) {
		byte arrangeResult = 1;
		/* parse command */
		if (command.startsWith("<r>act")) {
			showHpBars = false;
			Game.messageTimer = -1;
			menuIndex = -1;
			countdown = -1;
			Packet packet = new Packet();
			packet.parse(command, Game.tick);
			actions.addElement(packet);
			if (actionType != -1) {
				clearTargets();
			}
		} else if (command.equals("<r>fight")) {
			countdown = 25;
			if (!Game.ready) {
				menuIndex = 0;
				showHpBars = true;
			}
		} else if (command.startsWith("<r>fmenu")) {
			if (!Game.ready) {
				menuIndex = 0;
				showHpBars = true;
			}
			Game.screenStack.removeAllElements();
		} else if (command.startsWith("<r>cnt")) {
			Game.inputLocked = false;
			Game.messageTimer = -1;
			Game.instance.overlay.lockFlag = false;
		} else if (command.startsWith("<r>select")) {
			actionType = Byte.parseByte(command.substring(9, command.indexOf(",")));
			if (actionType == 8) {
				actionText = command.substring(11) + " ";
				showHpBars = true;
				targetIndex = 0;
				ImageLoader target = (ImageLoader) units.elementAt(targetIndex);
				Game.sendCommand(actionText + target.unitId);
				clearTargets();
				showHpBars = false;
				Game.screenStack.removeAllElements();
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
				if (selectTarget(actionType, true) == null) {
					menuIndex = 0;
					actionText = null;
					Game.pendingMessages.addElement("<pmg>没有合适的对象");
				}
			}
		} else {
			ImageLoader unit;
			if (command.startsWith("<r>step")) {
				int id = Integer.parseInt(command.substring(8));
				if ((unit = findUnitById(id)) != null && !unit.enemy) {
					unit.x = unit.homeX + 16 * (unit.facing * 2 - 1);
				}
			} else if (command.startsWith("<r>lm")) {
				DrawUtil.begin(command, 6, ",");
				if ((unit = findUnitById(Integer.parseInt(DrawUtil.nextToken()))) != null) {
					unit.hpCurrent = Integer.parseInt(DrawUtil.nextToken());
					unit.hpMax = Integer.parseInt(DrawUtil.nextToken());
				}
			} else if (command.startsWith("<r>auto")) {
				if (command.charAt(8) == '1') {
					Game.ready = true;
					Game.uiLayer.showStatus("<msg>开始自动战斗");
					menuIndex = -1;
					actionType = -1;
					clearTargets();
				} else {
					Game.ready = false;
					Game.uiLayer.showStatus("<msg>自动战斗已经关闭");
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
					ownPetCount = command.charAt(9) - 48;
				} else if (command.startsWith("<r>user")) {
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
					DrawUtil.begin(command, 9, ",");
					Game.shakeDelay = Integer.parseInt(DrawUtil.nextToken());
					Game.shakeFrames = Integer.parseInt(DrawUtil.nextToken());
				} else if (command.startsWith("<r>dXYZ")) {
					DrawUtil.begin(command, 8, ",");
					unit = findUnitById(Integer.parseInt(DrawUtil.nextToken()));
					int column = Integer.parseInt(DrawUtil.nextToken());
					int row = Integer.parseInt(DrawUtil.nextToken());
					if (unit != null) {
						unit.homeX = computePosition(column, row)[0];
						unit.homeY = computePosition(column, row)[1];
					}

					try {
						unit.restoreFrame = Integer.parseInt(DrawUtil.nextToken());
					} catch (NumberFormatException e) {
						unit.restoreFrame = unit.side == 0 ? 6 : 4;
					}
				} else if (command.startsWith("<r>emotion")) {
					DrawUtil.begin(command, 11, ",");
					if ((unit = findUnitById(Integer.parseInt(DrawUtil.nextToken()))) == null) {
						arrangeResult = 0;
					} else {
						unit.bubbleTimer = Integer.parseInt(DrawUtil.nextToken());
						unit.setBubble(DrawUtil.nextToken());
						String anchor = DrawUtil.nextToken();
						if ("n".equals(anchor)) {
							unit.bubbleX = unit.x - unit.bubbleTexts[0].width / 2 + 8;
							unit.bubbleY = unit.y - 16;
						}
					}
				} else if (command.startsWith("<r>effect")) {
					DrawUtil.begin(command, 10, ",");
					(unit = findUnitById(Integer.parseInt(DrawUtil.nextToken()))).effectType = 2;
					unit.effectParam = Integer.parseInt(DrawUtil.nextToken());
					if (unit == null) {
						arrangeResult = 0;
					}
				} else if (command.startsWith("<r>shut")) {
					String flag;
					if ((flag = command.substring(7)).equals("1")) {
						silenced = true;
					} else {
						silenced = false;
					}
				} else arrangeResult = 0;
			} else {
				Game.currentScreen = new StoryMap();
				StoryMap.hero = null;
				Game.instance.overlay.startEncounter(Math.abs(Game.random.nextInt() % 3) + 2, false);
				System.gc();
				arrangeResult = -2;
			}
		}
		return arrangeResult;
	}

	private static ImageLoader createUnit(String command) {
		ImageLoader unit = new ImageLoader();
		unit.visible = true;
		String[] fields;
		String name = (fields = DrawUtil.split(command.substring(15), ","))[0];
		int frameCount = Integer.parseInt(fields[1]);
		unit.spriteFrames = new int[frameCount];

		for (int index = 0; index < frameCount; ++index) {
			if (fields[index + 2] != null && fields[index + 2].length() > 0) {
				unit.spriteFrames[index] = Integer.parseInt(fields[index + 2]);
			}
		}

		int spriteId;
		if ((spriteId = unit.spriteFrames[0]) > 12) {
			unit.spriteFrames = null;
		}

		unit.spriteId = (short) spriteId;
		if (ImageLoader.getSprite(unit.spriteId) != null) {
			unit.spriteHeight = ImageLoader.getSprite(unit.spriteId).maxHeight;
		}

		unit.spriteWidth = 32;
		unit.unitId = (short) Integer.parseInt(fields[2 + frameCount]);
		unit.hpCurrent = Integer.parseInt(fields[3 + frameCount]);
		unit.hpMax = Integer.parseInt(fields[4 + frameCount]);
		unit.enemy = "1".equals(fields[5 + frameCount]);
		boolean placed;
		String homeXText = fields[6 + frameCount];
		String homeYText = fields[7 + frameCount];
		if (homeXText != null && !"".equals(homeXText) && !"0".equals(homeXText)) {
			unit.homeX = Integer.parseInt(homeXText);
		}

		if (homeYText != null && !"".equals(homeYText) && !"0".equals(homeYText)) {
			unit.homeY = Integer.parseInt(homeYText);
			placed = true;
		} else {
			placed = false;
		}

		unit.loadLabels(name, 1000);
		if (unit.labels[0].startsWith(":")) {
			unit.labels[0] = unit.labels[0].substring(1);
		}

		unit.facing = (byte) (command.charAt(12) - 48);
		if (placed) {
			if (command.charAt(10) == '0') {
				unit.side = 0;
			} else {
				unit.side = 1;
			}
			if (unit.facing == 0) {
				unit.animFrame = 1;
			} else {
				unit.animFrame = 3;
			}
			unit.restoreFrame = unit.animFrame;
			Sprite2 sprite;
			if ((sprite = ImageLoader.getSprite(unit.spriteId)) != null) {
				unit.spriteHeight = sprite.maxHeight;
			} else {
				unit.spriteHeight = 40;
			}
			unit.x = computePosition(unit.homeX, unit.homeY)[0] + unit.spriteWidth / 2 - 8;
			unit.y = computePosition(unit.homeX, unit.homeY)[1] + (unit.spriteHeight + 1) / 2;
			unit.homeX = unit.x;
			unit.homeY = unit.y;
		}

		return unit;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ia");
		modeIndex = 0;
	}

	public static void staticSuperCleaningRoutine() {
		units = null;
		gridX = 0;
		gridY = 0;
		cellWidth = 0;
		cellHeight = 0;
		modeIndex = 0;
	}

	private void drawPortrait(Graphics g, int x, int y, int selected) {
		g.setClip(x, y, 160, 32);
		Image portrait = Game.getCachedImage("tou7");
		g.drawImage(portrait, x, y, 20);
		if (fmenuImage == null) {
			fmenuImage = Game.loadImage("fmenu");
		}

		g.drawImage(fmenuImage, x - 40, y - 16, 20);
		g.setClip(0, 0, 240, 320);
		g.setClip(x + selected * 32 - 3, y - 3, 40, 40);
		g.drawImage(fmenuImage, x + selected * 32 - 3, y - 16, 0);
		g.setClip(x + selected * 32 + 4, y - 16, 25, 13);
		g.drawImage(fmenuImage, x + selected * 32 + 4 - selected * 25, y - 16, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}
}
