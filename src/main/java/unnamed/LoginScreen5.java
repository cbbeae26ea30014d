/*
 * Runs the screen shown before play: a five-entry main menu, a two-avatar choice for a new
 * character, a three-slot carousel of existing characters and a two-way login choice. Key input
 * reaches mapValue and pointer input reaches transform, which turns taps into the same key codes;
 * both act on the static mode. Reply strings come back through readByte, which hands each one to
 * handleCommand. That method fills items, switches mode, picks servers and lines from settings
 * text and sends login or enter commands. draw renders the current mode and also advances the
 * shared animation state in positions, directions, animFrames and animCounter.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

import static unnamed.MainCanvas2.*;

// 登录/角色选择画面
public final class LoginScreen5 implements Renderable {
		/**
		 * Holds x,y pairs for three avatar slots: slot i uses positions[2*i] for x and
		 * positions[2*i+1] for y, so six entries cover slots 0 to 2.
		 */
		public int positions[] = new int[6];
		/**
		 * One flag per slot for drawAvatar's vertical bob. True moves the slot up one step per
		 * frame and false moves it down.
		 */
		public boolean directions[];
		/**
		 * Screen state shared by input and drawing: 0 is the main menu, 60 the two-avatar
		 * new-character choice, 80 the carousel and 100 the two-way login choice. draw renders 110
		 * the same way as 60.
		 */
		public static int mode;

		public Image islandImage, cloudImage, freeImage, selectorImage, backImage, wordImage, lightImage, logoImage, menuImage, registImage, quickEnterImage, cloudSprite;
		public int bobTimer, cloudX, logoOffset;
		public Actor3 items[];
		/**
		 * itemCount is the carousel size and selected the highlighted slot. rotation is the layout
		 * a slide starts from and animFrames counts the slide frames left. animCounter and
		 * animLength drive the one-shot action of the highlighted avatar.
		 */
		public int itemCount, selected, rotation, animFrames, animCounter, animLength;
		public boolean created, scrollRight;
		/**
		 * Set when a stored user name exists. It switches the main menu between the quick-enter
		 * and register images and adds the credentials to the connection help.
		 */
		public boolean loggedIn = false;
		/**
		 * Set to 1 or 2 by the two choices in mode 100 before sendLogin runs.
		 */
		public static int loginState = 1;
		public String playerName, pendingMenu, serverName;
		public Random random;
		/**
		 * These bob centres are computed from screenHeight when the instance is created, before
		 * the constructor body assigns the 240 by 320 size. lastMenu remembers the last tapped
		 * menu row, so a second tap on the same row activates that entry.
		 */
		public int centerY1 = screenHeight / 2, centerY2 = screenHeight * 3 / 4, lastMenu = 0;
        /**
         * True between a submitted login form and the setted reply. While it is set, finish_getua
         * queues the stored borough text, and selectLine logs in even without stored credentials.
         */
        public static boolean awaitingSetup = false;
        public static int lineNo;
        public static String serverGroup;
		public static int menuIndex;

		static {
                    MultiME.classLoaded("");
		}

		public LoginScreen5() {
			String as[] = {"", "", "", ""};
			random = new Random();
			if(serverName == null) {
				// The server label is the version string up to its first dot, e.g. "3.2" gives
				// "3".
				String s = getVersionString(null);
				int i = s.indexOf(".");
				serverName = s.substring(0, i);
			}
			islandImage = loadImage("cgIsland");
                    cloudImage = loadImage("cgCloud");
                    freeImage = loadImage("cgFree");
                    menuImage = loadImage("coverMenu");
                    registImage = loadImage("regist");
                    quickEnterImage = loadImage("quickEnter");
                    selectorImage = loadImage("");
                    backImage = loadImage("cgBack");
                    lightImage = loadImage("cgLight");
                    wordImage = loadImage("cgWord");
                    logoImage = loadImage("cgLogo");
                    positions = new int[6];
                    directions = new boolean[3];
                    // The fixed coordinates that transform and draw use for the menu hit boxes and
                    // images are given in this 240 by 320 space.
                    screenWidth = 240;
                    screenHeight = 320;
                    // Slot 1 starts moving up while slot 0 starts moving down, so the two avatars
                    // bob out of step.
                    directions[1] = true;
                    cloudSprite = loadImage("cloud");
                    String s1 = (String) settings.get("usr", tick);
                    // A stored user whose first character is not \037 counts as logged in. Without
                    // one, the two new-character slots are placed at their bob centres.
                    if(s1 != null && s1.charAt(0) != '\037') {
                        loggedIn = true;
                    }
                    if(!loggedIn) {
                        resetPositions();
                    }
                    items = new Actor3[3];
                    LoginScreen5.mode = 0;
                    menuIndex = 0;
		}

		/**
		 * Handles one key code for the current mode and always returns -1000. The value -1000
		 * means no key and is returned at once. Other codes go through mapKeyCode: 1 or 2 steps
		 * back, 5 or 6 steps forward and 8 confirms. Raw -6 and -7 come from the left and right
		 * soft keys, as transform shows.
		 */
		public final int mapValue(int c) {
			if(c == -1000) {
				return -1000;
			}
			int k = c != -1000 ? mapKeyCode(c) : -1000;
                    if(LoginScreen5.mode == 0) {
                    // The five entries wrap: stepping back from 0 lands on 4, and stepping forward
                    // from 4 lands on 0.
                    if(k == 2 || k == 1) {
                        menuIndex--;
                        if(menuIndex < 0) {
                            menuIndex = 4;
                        }
                    } else if(k == 5 || k == 6) {
                        menuIndex++;
                        if(menuIndex > 4) {
                            menuIndex = 0;
                        }
                    } else if(k == 8 || c == -6) {
                        // Entry 0 clears the chosen server address and shows the connection help,
                        // whose OK action queues <getua>0 again.
                        if(menuIndex == 0) {
                            serverAddress = null;
                            showConnectionHelp();
                        } else if(menuIndex == 1) {
                            serverAddress = null;
                            // The form carries \033<logon, the prefix that handleCommand later
                            // parses for the entered name and password. With a stored user, its
                            // name and password are appended after \035 separators so the form
                            // opens filled in.
                            String s = "<input2(x:\033<logon)(t:\u7528\u6237\u767b\u5f55)>\u7528\u6237\u540d";
                            String s1 = (String) settings.get("usr", tick);
                            String s2 = (String) settings.get("pwd", tick);
                            if(s1 != null && s1.charAt(0) != '\037') {
                                s = s + "\035" + s1 + "\036\u5bc6\u7801\035" + s2;
                            } else {
                                s = s + "\036\u5bc6\u7801";
                            }
                            String s3 = s + "";
                            messageQueue.addElement(s3);
                        } else if(menuIndex == 2) {
                            // The help resource is run through xorUnchainBytes, keyed by the low
                            // byte of its length, before it is decoded as UTF-8. A decoding
                            // failure is only printed.
                            byte data[] = readResource("/t/help.dat");
                            xorUnchainBytes(data, (byte) (data.length & 255));
                            try {
                                    String s4 = new String(data, "UTF-8");
                                    gameLogic.showMessage("" + s4);
                            } catch(Exception exception) {
                                    exception.printStackTrace();
                            }
                        } else if(menuIndex == 3) {
                            // Builds a menu whose entries are written as |[index]label, with the
                            // current difficulty value as the preselected index.
                            String s5 = "<menu(b)(sel:" + difficulty + ")(x:\033<setting)>\0330请设置网络。尝试以下各种连接方式，无任何额外费用";
                            String as[] = {"代理连接1", "代理连接2", "直接连接1", "直接连接2", "自动选择"};
                            for(int j = 0; j < as.length; j++) {
                                s5 = s5 + "|[" + j + "]" + as[j];
                            }
                            gameLogic.showMessage(s5);
                        } else if(menuIndex == 4) {
                            new ExitScreen();
                        }
        }
                    } else if(LoginScreen5.mode == 60) {
                    // Any direction key flips selected between slot 0 and slot 1.
                    if(k == 2 || k == 5 || k == 1 || k == 6) {
                        selected ^= 1;
                    } else if(c == -6 || k == 8) {
                        String.valueOf(items[selected].spriteId);
                        // Once a character exists, its 1-based slot number is sent and the screen
                        // returns to the menu. Otherwise a name input box opens, and its reply
                        // reaches handleCommand as <name.
                        if(created) {
                            sendCommand("" + (selected + 1));
                            LoginScreen5.mode = 0;
                            messageTimer = 60;
                        } else {
                            sendCommand("\033<input(box)(x:\033<name)(8)>\u8bf7\u8f93\u5165\u89d2\u8272\u540d(2~8\u5b57)");
                        }
                    } else if(c == -7 && pendingMenu != null) {
                        loadMenuData(pendingMenu);
                    }
        } else if(LoginScreen5.mode == 80) {
                    if(k == 2) {
                        // Selection moves only after the previous 9-frame slide has finished, so a
                        // held key cannot skip slots mid-animation. scrollRight tells draw which
                        // way to slide.
                        if(animFrames == 0) {
                            selected--;
                            animFrames = 9;
                            scrollRight = false;
                            // Moving back from slot 0 wraps to itemCount - 1, e.g. 2 with three
                            // slots.
                            if(selected < 0) {
                                selected = itemCount - 1;
                            }
                        }
                    } else if(k == 5) {
                        if(animFrames == 0) {
                            selected++;
                            animFrames = 9;
                            scrollRight = true;
                            if(selected >= itemCount) {
                                selected = 0;
                            }
                        }
                    } else if(c == -6 || k == 8) {
                        // An empty slot (no item, or a blank first name line) starts character
                        // creation. A filled slot re-lays the slots and queues a one-entry menu
                        // whose action is selectChar plus the 1-based slot.
                        if(items[selected] == null || "".equals(items[selected].nameLines[0])) {
                            initItems();
                        } else {
                            LoginScreen5.mode = 80;
                            layoutSlots();
                            messageQueue.addElement("<menu(s)(nonum)(g:a)(c)>|[\033selectChar" + (selected + 1) + "]\u8fdb\u5165\u89d2\u8272" + (selected + 1) + "");
                        }
        } else if(c == -7) {
                        // The right soft key clears the error text and pending count and drops the
                        // stored list, so mode 60's right key can no longer return to it.
                        lastError = "";
                        pendingCount = 0;
                        LoginScreen5.mode = 0;
                        pendingMenu = null;
        }
        } else if(LoginScreen5.mode == 100) {
                    // Any direction key toggles between the two login choices.
                    if(k == 2 || k == 5 || k == 1 || k == 6) {
                        selected ^= 1;
                    } else if(c == -6 || k == 8) {
                        // Choice 0 sets loginState 1 and choice 1 sets loginState 2 before
                        // sendLogin, and each is followed by an instant popup transition.
                        if(selected == 0) {
                    loginState = 1;
                            sendLogin();
                    instance.popup.startInstantTransition(1, false);
                } else if(selected == 1) {
                    loginState = 2;
                            sendLogin();
                    instance.popup.startInstantTransition(1, false);
                }
                    } else if(c == -7) {
                    // Sends \033back. A back string that reaches handleCommand sets mode 0.
                    sendCommand("\033back");
                }
            }
            return -1000;
		}

		/**
		 * Handles pointer input and returns null on every path. In mode 0, a tap in the menu
		 * column maps to a row; rows are 21 pixels apart from y 200, so y 250 gives (250 - 200) /
		 * 21 = 2, clamped to 4. The first tap on a row selects it, and a second tap on the same
		 * row activates it through mapValue(-6). In other modes, soft-key areas map to -6 and -7.
		 */
		public final int[] transform(int ai[]) {
			if(ai != null) {
				if(LoginScreen5.mode == 0) {
                    if(pointInRect(ai, 140, 200, 80, 305)) {
                        menuIndex = (ai[1] - 200) / 21;
                        if(menuIndex > 4) {
                            menuIndex = 4;
                        }
                        if(lastMenu != menuIndex) {
                            lastMenu = menuIndex;
                        } else {
                            mapValue(-6);
                        }
        } 
                } else if(isLeftSoftKey(ai)) {
                            mapValue(-6);
                    } else if(isRightSoftKey(ai)) {
                            mapValue(-7);
				}
			} else if(lastPointer != null) {
				// Without a new tap, a pointer held on the left part of the menu for more than 7
				// ticks with no popup open activates the current entry. Clearing lastPointer and
				// holdTicks keeps this from repeating.
				if(LoginScreen5.mode == 0 && pointInRect(lastPointer, 3, 180, 82, 315) && holdTicks > 7 && gameLogic.popups.size() == 0) {
					mapValue(-6);
					lastPointer = null;
					holdTicks = 0;
                }
            } else {
				return ai;
			}
			return null;
		}

		/**
		 * Offers each string in the vector to handleCommand and skips array elements. A string
		 * that returns a nonzero code is removed so it is not handled again, while zero leaves it
		 * for other consumers. A negative code stops the scan and is returned; otherwise 0 is
		 * returned after the whole vector is scanned.
		 */
		public final byte readByte(Vector vector) {
			int i = 0;
			while(i < vector.size()) {
				Object obj = vector.elementAt(i);
				byte byte0 = 0;
				if(!obj.getClass().isArray()) {
					byte0 = handleCommand((String) obj);
				}
				if(byte0 != 0) {
					if(vector.size() > i) {
                        vector.removeElementAt(i);
                    }
					if(byte0 < 0) {
						return byte0;
					}
					// the removed element's successor now sits at index i
					continue;
				}
				i++;
			}
			return 0;
		}


		/**
		 * Parses one queued string by its prefix and returns 1 when it consumed the string, 0 when
		 * it did not. Replies from the login form, the character list, creation, naming and server
		 * setup switch modes and send or queue the next request. updateLine and selectChar act but
		 * still return 0, so they stay in the vector.
		 */
		private byte handleCommand(String s) {
			if(s.startsWith("<logon")) {
                    // After the 6-character <logon prefix comes the user name up to \036, then the
                    // password. For example, "<logonabc\036xyz" gives abc and xyz. A missing
                    // separator, or either part empty, returns to the menu.
                    int j = s.indexOf('\036');
                    if(j == -1) {
                        LoginScreen5.mode = 0;
                    } else {
                    String s1 = s.substring(6, j);
                    String s2 = s.substring(j + 1);
                        if(s1.length() == 0 || s2.length() == 0) {
                            LoginScreen5.mode = 0;
                    } else {
                        // The credentials are put in tempCache first, then <getua>0 is queued.
                        // awaitingSetup marks that a login form is in progress.
                        tempCache.put("usr", s1);
                        tempCache.put("pwd", s2);
                                awaitingSetup = true;
                            messageQueue.addElement("<getua>0");
                        messageTimer = 60;
                    }
                    }
                return 1;
			}
			if(s.startsWith("<r>charset")) {
				// The character list reply fills the carousel and switches to mode 80.
				loadMenuData(s);
				messageTimer = -1;
				return 1;
            }
                if(s.startsWith("<r>cnt")) {
				messageTimer = -1;
				return 1;
            }
			if(s.startsWith("<r>finish_getua")) {
                    // With a server address already set, the line menu for that server is shown.
                    // Otherwise, during login setup the stored borough text is queued. Outside
                    // setup, a server and line are picked at random and selectLine is sent with
                    // the 1-based line number.
                    if(serverAddress != null) {
						selectServer((String) settings.get("borough", tick), serverAddress);
                        return 1;
                    }
                        if(awaitingSetup) {
                            String s1 = (String) settings.get("borough", tick);
                        messageQueue.addElement(s1);
                            } else {
						selectServer((String) settings.get("borough", tick), null);
                    sendCommand("\033selectLine" + (lineNo + 1));
                }
                return 1;
            }
			if(s.startsWith("<r>create")) {
                    // A create reply reopens the new-character choice.
                    initItems();
                messageTimer = -1;
                    if(s.indexOf("") > 0) {
                        created = true;
                }
                return 1;
                }
            if(s.startsWith("<name")) {
                    // A reply longer than <name carries the chosen name, which is sent as
                    // <create>slot:name with the 1-based slot. An empty name reopens the choice.
                    if(s.length() > 5) {
                        playerName = s.substring(5);
					sendCommand("<create>" + (selected + 1) + ":" + playerName);
                    LoginScreen5.mode = 60;
                    resetPositions();
                    messageTimer = 60;
                    instance.popup.startInstantTransition(1, false);
                    } else {
                    initItems();
			}
				return 1;
			}
			if(s.startsWith("sendData1")) {
                    sendLogin();
				return 1;
			}
			if(s.startsWith("sendData2")) {
                    sendLogin();
				return 1;
			}
			if(s.startsWith("back")) {
                    LoginScreen5.mode = 0;
				return 1;
			}
			if(s.startsWith("setted")) {
                    // This reply ends the login form. Without both a stored user and password, the
                    // game logic is reset to a blank message with no buttons. Otherwise the last
                    // server, group and line are restored from settings, and a menu offers to log
                    // in there again.
                    awaitingSetup = false;
                    String s1 = (String) settings.get("usr", 0);
                    String s2 = (String) settings.get("pwd", 0);
                    if(s1 == null || s2 == null) {
                    gameLogic.ready = false;
                    gameLogic.popups.removeAllElements();
                    gameLogic.showMessage("");
                    MenuList3 menuList = (MenuList3) gameLogic.popups.firstElement();
                    menuList.buttonLabels = null;
                    GameLogic.reset(null);
                    messageTimer = 1;
                    countdown = 200;
			} else {
                    serverAddress = (String) settings.get("cityID", tick);
                    serverGroup = (String) settings.get("server", tick);
                        lineNo = Integer.parseInt((String) settings.get("line", tick));
                    messageQueue.addElement("<menu(b)>选择服务器|[\033sendData2]上次登录的" + serverGroup + lineNo + "");
                    }
				return 1;
			}
			if(s.startsWith("selectLine")) {
					lineNo = Integer.parseInt(s.substring("selectLine".length()));
                    int i1 = lineNo >= 10 ? 97 + lineNo - 10 : 48 + lineNo;
                    char ac[] = serverAddress.toCharArray();
                    ac[3] = (char) i1;
                    serverAddress = new String(ac);
                    String s1 = (String) settings.get("usr", 0);
                    String s2 = (String) settings.get("pwd", 0);
                    // With a login form in progress or stored credentials, the client logs in.
                    // Otherwise initItems prepares two avatars, and mode 100 replaces the mode 60
                    // that initItems set.
                    if(awaitingSetup || s1 != null && s2 != null) {
				sendLogin();
                    } else {
                    initItems();
                    LoginScreen5.mode = 100;
                }
                return 1;
            }
            if(s.startsWith("updateLine")) {
                    GameLogic.reset(null);
                messageTimer = 1;
			} else {
                    if(s.startsWith("selectChar")) {
					// Sends <enter> followed by the slot number that came after selectChar.
					sendCommand("<enter>" + s.substring("selectChar".length()));
                    instance.popup.startInstantTransition(1, false);
				}
			}
			return 0;
		}

		/**
		 * Builds a popup whose OK action requests <getua>0 again and which also has a back action.
		 * Credentials are included only when loggedIn. difficulty indexes four connection names,
		 * and a value outside 0 to 3 is reset to 2, which also changes it for later use.
		 */
		private void showConnectionHelp() {
			StringBuffer stringbuffer = new StringBuffer("<pmg(x:\033)(c:[<getua>0]{ok}\u786e\u5b9a|[back]{del}\u8fd4\u56de)>");
			if(loggedIn) {
				stringbuffer.append("您当前的用户名是：\0333");
                stringbuffer.append(settings.get("usr", tick));
                stringbuffer.append("\0330，密码是：\0333");
                stringbuffer.append(settings.get("pwd", tick));
                stringbuffer.append("\0330。");
			}
			stringbuffer.append("您当前的连接方式是：\0333");
			String as[] = {"代理连接1", "代理连接2", "直接连接1", "直接连接2"};
            if(difficulty < 0 || difficulty > 3) {
                    difficulty = 2;
			}
			stringbuffer.append(as[difficulty]).append("\0330，如果此连接无法进入游戏，请在网络设置中尝试更换其他连接方式。");
			messageQueue.addElement(stringbuffer.toString());
		}

		/**
		 * Starts the new-character choice with two fresh items (sprite ids 19 and 18, empty names
		 * and parts). Slot 0 is highlighted, the mode becomes 60 and both avatars go to their bob
		 * centres.
		 */
		private void initItems() {
			items = new Actor3[3];
			int ai[] = {};
			int ai1[] = {};
			items[0] = createItem("", 19, ai);
			items[1] = createItem("", 18, ai1);
			selected = 0;
			LoginScreen5.mode = 60;
			resetPositions();
		}

		/**
		 * Keeps the reply in pendingMenu so mode 60's right soft key can reload it. After the
		 * first 12 characters, the text is a |-separated list of entries shaped
		 * [group]count,values:name. For example, [g]2,19,5:Ann gives group g, parts {19, 5},
		 * sprite 19 and name Ann.
		 */
		private void loadMenuData(String s) {
			pendingMenu = s;
			items = new Actor3[3];
			int i = 0;
			String as[] = TextUtil2.split(s.substring(12), "|");
			for(int j = 0; j < as.length; j++) {
				int k = as[j].indexOf(']');
				String s1 = as[j].substring(1, k);
				as[j] = as[j].substring(k + 1);
				int l = as[j].indexOf(':');
				String s2 = as[j].substring(l + 1);
				int ai[] = parseIntArray(as[j].substring(0, l));
                    items[i] = createItem(s2, ai[0], ai);
				items[i].groupName = s1;
				i++;
			}
			// The carousel always has three slots whatever the entry count. Slots with no entry
			// stay null and lead to creation when confirmed.
			itemCount = 3;
			selected = 0;
			LoginScreen5.mode = 80;
			rotation = 0;
			layoutSlots();

		}

		/**
		 * The first field gives the array length and the following fields fill it in order, e.g.
		 * "2,19,5" gives {19, 5}. Null or empty fields leave 0.
		 */
		private static int[] parseIntArray(String s) {
			String as[] = TextUtil2.split(s, ",");
			int ai[] = new int[Integer.parseInt(as[0])];
			for(int i = 0; i < ai.length; i++) {
				if(as[i + 1] != null && as[i + 1].length() != 0) {
					ai[i] = Integer.parseInt(as[i + 1]);
				}
			}

			return ai;
		}

		/**
		 * Builds a visible actor facing direction 1 with the given name, sprite id and parts. An
		 * id outside 0 to 4096 is masked to its low 12 bits.
		 */
		private static Actor3 createItem(String s, int i, int ai[]) {
			Actor3 actor3 = new Actor3();
            actor3.visible = true;
            actor3.setName(s, 1);
            actor3.spriteId = (short) i;
			if(ai != null) {
				actor3.parts = ai;
			}
            actor3.direction = 1;
            if(actor3.id < 0 || actor3.id > 4096) {
                actor3.id &= 4095;
			}
			return actor3;
		}

		/**
		 * Redraws the current mode and advances the animations as it goes, so it must run once per
		 * frame for the clouds, logo, bobbing and slides to move. With a popup open outside the
		 * carousel, only the background and a full-screen tiled layer are drawn.
		 */
		public final void draw(Graphics g) {
			if(gameLogic.popups.size() > 0 && LoginScreen5.mode != 80) {
				g.setClip(0, 0, screenWidth, screenHeight);
				drawBackground(g);
					scrollLogo(g);
					instance.fillTiled(g, "", 0, 0, screenWidth, screenHeight);
                return;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if(LoginScreen5.mode == 0) {
                    drawBackground(g);
                    drawTitleBanner(g, 18, 0);
                scrollLogo(g);
                        // Anchor values are MIDP Graphics flags: 36 is BOTTOM|LEFT, 17 is
                        // TOP|HCENTER and 24 is TOP|RIGHT.
                        g.drawImage(freeImage, 0, screenHeight - 5, 36);
                g.setClip(0, 0, screenWidth, screenHeight);
                        // The selector steps 21 pixels per entry, the same row height that
                        // transform uses for taps.
                        g.drawImage(selectorImage, 180, 192 + menuIndex * 21, 17);
                if(loggedIn) {
                        g.drawImage(quickEnterImage, 180, 200, 17);
                    } else {
                        g.drawImage(registImage, 180, 200, 17);
                    }
                    g.drawImage(menuImage, 180, 221, 17);
                    drawOutlinedText(g, "" + serverName, screenWidth - 3, 3, 24);
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                drawBackground(g);
					scrollLogo(g);
                int i1;
                int l1;
                if(LoginScreen5.mode != 60 && LoginScreen5.mode != 110) {
                    if(LoginScreen5.mode == 80) {
                            // The title box sits at height/2 - 3*height/10, e.g. 160 - 96 = 64 on
                            // a 320 screen. It is as wide as the longer of its two lines plus 10.
                            i1 = screenHeight / 2 - screenHeight * 3 / 10;
                        int l2 = font.stringWidth("" + serverGroup + lineNo + "");
                        int i3 = font.stringWidth("");
                        l1 = l2 > i3 ? l2 : i3;
                            instance.drawTouchPad(g, (screenWidth - l1 - 10) / 2, i1 - 25, l1 + 10, 2 * fontHeight + 10);
                            drawTextLine(g, screenWidth / 2, i1 - 20, "" + serverGroup + lineNo + "", 16777215, 17);
                            drawTextLine(g, screenWidth / 2, i1 - 20 + fontHeight, "", 16777215, 17);
                        // During a slide, the three slots move along arcs starting from the layout
                        // at rotation. After the last of the 9 frames, the slots snap to the
                        // layout for the new selection, and animCounter restarts at the length of
                        // layer 20 of item 0's sprite.
                        if(animFrames > 0) {
                            if(scrollRight) {
									drawBobbingAvatar(g, wrapIndex(0 + rotation, 3), 3, 3, -20, true);
									drawBobbingAvatar(g, wrapIndex(1 + rotation, 3), 3, 3, -20, true);
									drawBobbingAvatar(g, wrapIndex(2 + rotation, 3), 3, -6, -20, false);
							} else {
									drawBobbingAvatar(g, wrapIndex(2 + rotation, 3), 3, -3, -20, true);
									drawBobbingAvatar(g, wrapIndex(0 + rotation, 3), 3, -3, -20, true);
									drawBobbingAvatar(g, wrapIndex(1 + rotation, 3), 3, 6, -20, false);
                            }
                            animFrames--;
                            if(animFrames == 0) {
                                    layoutSlots();
                                rotation = selected;
                                if(items[0] != null) {
										SpriteFrame spriteframe = Actor3.spriteFor(items[0].spriteId);
										if(spriteframe != null) {
                                        animLength = spriteframe.frameLayers[20].length;
                                        animCounter = animLength;
										}

                                }
                            }
                        } else {
									// At rest, the two side slots bob and the selected slot is
									// drawn last and highlighted, playing action 20.
									drawAvatar(g, wrapIndex(1 + selected, 3), 3, 3, 1, screenHeight / 2 - 27, screenHeight / 2 - 32, 4, false);
									drawAvatar(g, wrapIndex(2 + selected, 3), 3, 3, 1, screenHeight / 2 - 27, screenHeight / 2 - 32, 4, false);
									drawAvatar(g, wrapIndex(0 + selected, 3), 20, 3, 1, screenHeight / 2 + 17, screenHeight / 2 + 12, 4, true);
                        }
                             instance.drawSoftKeys(g, "", "", false);
                    } else if(LoginScreen5.mode == 100) {
                            i1 = screenHeight / 2 - screenHeight * 3 / 10;
                        String s = "" + serverGroup + lineNo + "";
                        int j2 = font.stringWidth(s);
                            instance.drawTouchPad(g, (screenWidth - j2 - 10) / 2, i1 - 25, j2 + 10, 30);
                            drawTextLine(g, screenWidth / 2, i1 - 20 + -2, s, 16777215, 17);
                        // The highlighted avatar is drawn last so it appears over the other one.
                        if(selected == 0) {
								drawAvatar(g, 1, 20, 3, 1, centerY1 + 3, centerY1 - 3, 4, false);
								drawAvatar(g, 0, 20, 3, 1, centerY2 + 3, centerY2 - 3, 4, true);
                        } else {
								drawAvatar(g, 0, 20, 3, 1, centerY2 + 3, centerY2 - 3, 4, false);
								drawAvatar(g, 1, 20, 3, 1, centerY1 + 3, centerY1 - 3, 4, true);
                        }
                              instance.drawSoftKeys(g, "", "", false);
                    }
                } else {
                        // Modes 60 and 110 show a hint box and the two new-character avatars. The
                        // right soft-key label is passed only when a character list is pending.
                        i1 = screenHeight / 2 - screenHeight * 3 / 10;
                    int j1 = font.stringWidth("按上下键选择男女 ");
                        instance.drawTouchPad(g, (screenWidth - j1 - 10) / 2, i1 - 25, j1 + 10, 30);
                    int k1 = 0;
                        drawTextLine(g, screenWidth / 2, i1 - 22 + k1, "按上下键选择男女 ", 16777215, 17);
                    if(selected == 0) {
							drawAvatar(g, 1, 20, 3, 1, centerY1 + 3, centerY1 - 3, 4, false);
							drawAvatar(g, 0, 20, 3, 1, centerY2 + 3, centerY2 - 3, 4, true);
                    } else {
							drawAvatar(g, 0, 20, 3, 1, centerY2 + 3, centerY2 - 3, 4, false);
							drawAvatar(g, 1, 20, 3, 1, centerY1 + 3, centerY1 - 3, 4, true);
                    }
                    if(pendingMenu == null) {
                         instance.drawSoftKeys(g, "", null, false);
                    } else {
                         instance.drawSoftKeys(g, "", "", false);
                    }
                }
            }
		}

		/**
		 * Draws slot i with a vertical bob: y moves by l per frame and turns back after passing
		 * below j1 or above i1. On every k1-th tick, x jitters by random.nextInt() % 2, which is
		 * -1, 0 or 1. The highlighted slot also gets a framed box and its name, plays action j
		 * once, then idles on action k for 20 frames before restarting.
		 */
		private void drawAvatar(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1, boolean flag) {
			g.setClip(0, 0, screenWidth, screenHeight);
			if(positions[i * 2 + 1] < j1) {
				directions[i - 0] = false;
			} else if(positions[i * 2 + 1] > i1) {
				directions[i - 0] = true;
			}
			if(directions[i - 0]) {
				positions[i * 2 + 1] -= l;
			} else {
				positions[i * 2 + 1] += l;
        }
        int j2 = 0;
			if(tick % k1 == 0) {
				j2 = random.nextInt() % 2;
			}
			SpriteFrame spriteframe = null;
			int k2 = i - 0;
			if(items[k2] != null && items[k2].spriteId != -1) {
				spriteframe = Actor3.spriteFor(items[k2].spriteId);
        }
        int l2 = 76;
			if(flag) {
				int i3 = 10 + cloudSprite.getWidth();
				if(spriteframe != null) {
					// The box height is 76 by default, or the sprite's maxOffset plus 10 plus one
					// text line when a sprite exists. The box and name move up by however much the
					// height exceeds 76.
					l2 = spriteframe.maxOffset + 10 + fontHeight;
                }
					TextUtil2.drawBorderImage(g, cornerImage, positions[i * 2] - cloudSprite.getWidth() / 2, positions[i * 2 + 1] - (26 + fontHeight) - (l2 - 76), i3, l2);
			}
			if(animCounter > 0 && flag) {
					drawSprite(g, spriteframe, j, positions[i * 2] + j2, positions[i * 2 + 1], i, animLength - animCounter);
			} else {
					drawSprite(g, spriteframe, k, positions[i * 2] + j2, positions[i * 2 + 1], i, tick);
			}
			if(flag) {
				if(items[k2] != null) {
					animCounter--;
					if(animCounter == -20 && spriteframe != null) {
                        animLength = spriteframe.frameLayers[j].length;
                        animCounter = animLength;
                    }
						drawOutlinedText(g, items[k2].nameLines[0], positions[i * 2] + j2 + 5, positions[i * 2 + 1] - 45 - (l2 - 76), 17);
				} else {
						drawOutlinedText(g, "", positions[i * 2] + j2 + 5, positions[i * 2 + 1] - 30, 17);
            }
        }
        }

        /**
         * Slides slot i by k pixels in x and puts y on a parabola around the screen centre. With l
         * = -20 and flag set, y = height/2 + 15 - dx*dx/20, so dx 0 gives 175 and dx 30 gives 130
         * on a 320 screen, the centre and side heights used by layoutSlots. With flag false, the
         * arc is y = dx*dx/20 + height/2 - 75.
         */
        private void drawBobbingAvatar(Graphics g, int i, int j, int k, int l, boolean flag) {
			g.setClip(0, 0, screenWidth, screenHeight);
			positions[i * 2] += k;
			int j1 = positions[i * 2] - screenWidth / 2;
			if(flag) {
				positions[i * 2 + 1] = j1 * j1 / l + screenHeight / 2 + 15;
			} else {
				positions[i * 2 + 1] = -(j1 * j1) / l + screenHeight / 2 - 75;
        }
			SpriteFrame spriteframe = null;
			int k1 = i - 0;
			if(items[k1] != null && items[k1].spriteId != -1) {
				spriteframe = Actor3.spriteFor(items[k1].spriteId);
		}
			drawSprite(g, spriteframe, j, positions[i * 2], positions[i * 2 + 1], i, tick);
	}

	/**
	 * Draws the cloud base at (j, k) and the sprite on top of it, offset 5 right and 10 down,
	 * using the parts of items[l]. A null frame leaves just the cloud.
	 */
	private void drawSprite(Graphics g, SpriteFrame spriteframe, int i, int j, int k, int l, int i1) {
			g.drawImage(cloudSprite, j, k, 17);
			if(spriteframe != null) {
				spriteframe.draw(g, items[l - 0].parts, j + 5, k + 10, i, i1);
		}
	}

		/**
		 * Subtracts j once when i is j or more, so values 0 to 2j-1 wrap into 0 to j-1, e.g.
		 * wrapIndex(4, 3) = 1.
		 */
		private static int wrapIndex(int i, int j) {
			if(i > (0 + j) - 1) {
				i -= j;
        }
        return i;
		}

	/**
	 * Places the selected slot at the centre and the next two up-left and up-right. On 240 by 320
	 * with selected 2, slot 2 goes to (120, 175), slot 0 to (90, 130) and slot 1 to (150, 130).
	 */
	private void layoutSlots() {
			positions[wrapIndex(1 + selected, 3) * 2] = screenWidth / 2 - 30;
			positions[wrapIndex(1 + selected, 3) * 2 + 1] = screenHeight / 2 - 30;
			positions[wrapIndex(0 + selected, 3) * 2] = screenWidth / 2;
			positions[wrapIndex(0 + selected, 3) * 2 + 1] = screenHeight / 2 + 15;
			positions[wrapIndex(2 + selected, 3) * 2] = screenWidth / 2 + 30;
			positions[wrapIndex(2 + selected, 3) * 2 + 1] = screenHeight / 2 - 30;
	}

	/**
	 * Puts slot 1 at the upper bob centre and slot 0 at the lower one, both centred horizontally,
	 * for the two-avatar modes.
	 */
	private void resetPositions() {
			positions[2] = screenWidth / 2;
			positions[3] = centerY1;
			positions[0] = screenWidth / 2;
			positions[1] = centerY2;
	}

	/**
	 * With no address, a server is picked at random from the borough text. Otherwise the config
	 * text containing the address's first three characters is found and its (line:...) list
	 * stored. The entry for this server is then located, and its comma field becomes the line list
	 * for the MenuList3 line menu.
	 */
	private void selectServer(String s, String s1) {
		if(s1 == null) {
			showServerMenu(s);
			return;
		}
                String s2 = findServerLine(s, s1);
		int i = s2.indexOf("(line:");
		MenuList3.menuSourceText = s2.substring(i + 6, s2.indexOf(")", i));
		String as[] = TextUtil2.split(s2, "|[");
		String s3 = s1.substring(0, 3);
        int j = 1;
			for(int k = 0; k < as.length; k++) {
                        String s4;
				if((s4 = as[k].substring(1)).startsWith(s3)) {
					j = k;
					break;
				}
			}

			if(!as[0].startsWith("|[")) {
				j--;
			}
		MenuList3.selectedLinesText = TextUtil2.split(MenuList3.menuSourceText, ",")[j];
		MenuList3.showLineMenu(null);
	}

	/**
	 * Returns s when the address prefix appears in it past index 0. Otherwise it searches the
	 * settings text for each bracketed key in s the same way, depth first, and falls back to s
	 * when none contains the prefix.
	 */
	private String findServerLine(String s, String s1) {
			int i = s.indexOf(s1.substring(0, 3));
			if(i > 0) {
				return s;
			}
			String as[] = splitBrackets(s);
			for(int j = 0; j < as.length; j++) {
				String s2;
				if((s2 = findServerLine((String) settings.get(as[j], 0), s1)).indexOf(s1.substring(0, 3)) > 0) {
					return s2;
				}
			}

			return s;
	}

	private static String[] splitBrackets(String s) {
			Vector vector = new Vector();
        int j = 0;
			while((j = s.indexOf("\u001c", j)) >= 0) {
        int k;
				if((k = s.indexOf("]", j)) >= 0) {
					vector.addElement(s.substring(j + 1, k));
					j = k + 1;
				} else {
				break;
            }
            }
        String as[] = new String[vector.size()];
			vector.copyInto(as);
			return as;
	}

	/**
	 * Picks a random entry after the first >, weighted by the digits in (level:...). An entry
	 * starting with [ names another settings key, whose text is searched the same way. Otherwise
	 * the text from its second character up to ] becomes serverAddress and the rest serverGroup.
	 * lineNo becomes a random index below the length of the matching comma field in (line:...).
	 */
	private void showServerMenu(String s) {
			String s1 = extractBetween(s, "(level:");
			int i = pickWeighted(s1);
        int j;
			String s2 = stripPrefix(s, i);
			if(s2.startsWith("[")) {
				s1 = s2.substring(1, s2.indexOf(']'));
				showServerMenu((String) settings.get(s1, 0));
				return;
        }
			j = s2.indexOf(']');
			serverGroup = s2.substring(j + 1);
			serverAddress = s2.substring(1, j);

			String s3 = extractBetween(s, "(line:");
        int k = TextUtil2.split(s3, ",")[i].length();
			lineNo = Math.abs(random.nextInt() % k);
		}

		/**
		 * Returns the text between the marker and the next ), or null when the marker is absent or
		 * nothing lies between, e.g. a(line:12,3)b with (line: gives 12,3.
		 */
		private static String extractBetween(String s, String s1) {
			int i = s.indexOf(s1);
			int j = s.indexOf(")", i);
			if(i >= 0 && j > i + s1.length()) {
				return s.substring(i + s1.length(), j);
		} else {
			return null;
		}
	}

		/**
		 * Drops everything up to the first >, splits on |[, and returns entry i. When the first
		 * piece has no ] after its first character, entry i + 1 is returned instead.
		 */
		private static String stripPrefix(String s, int i) {
			s = s.substring(s.indexOf(">") + 1);
			String as[] = TextUtil2.split(s, "|[");
			if(as[0].indexOf(']') > 0) {
				return as[i];
		} else {
				return as[i + 1];
			}
		}

	/**
	 * Each character is a digit weight, and a random value below their sum picks the first index
	 * whose running total exceeds it. For example, 132 sums to 6, so a draw of 0 picks index 0, 1
	 * to 3 picks index 1 and 4 to 5 picks index 2. Weights that sum to zero pick uniformly, and
	 * null picks 0.
	 */
	private int pickWeighted(String s) {
			int i = 0;
			if(s != null) {
				int i1 = 0;
				for(i1 = 0; i1 < s.length(); i1++) i += s.charAt(i1) - 48;

				if(i == 0) {
					int j = s.length();
					return Math.abs(random.nextInt() % j);
				}

				i = Math.abs(random.nextInt() % i);
				int k = 0;
				for(i1 = 0; i1 < s.length(); i1++) {
					if((k += s.charAt(i1) - 48) > i) {
						return i1;
						}
				}

			}
        return 0;
	}

	/**
	 * bobTimer cycles from 0 to 25. The island moves down from y 95 to 106 over the first 12
	 * frames, then back up from 107 to 94.
	 */
	private void scrollLogo(Graphics g) {
			if(bobTimer > 24) {
				bobTimer = 0;
			} else {
				bobTimer++;
		}
			if(bobTimer < 12) {
				g.drawImage(islandImage, 10, 95 + bobTimer, 0);
			} else {
				g.drawImage(islandImage, 10, 119 - bobTimer, 0);
		}
	}

	/**
	 * Two copies of the cloud strip are anchored at cloudX, one BOTTOM|RIGHT (40) and one
	 * BOTTOM|LEFT (36), so they meet there. cloudX drops 5 per frame and jumps back to the screen
	 * width once it falls below the width minus the image width.
	 */
	private void drawBackground(Graphics g) {
			g.drawImage(backImage, 0, 0, 0);
			g.drawImage(cloudImage, cloudX, screenHeight - 5, 40);
			g.drawImage(cloudImage, cloudX, screenHeight - 5, 36);
			cloudX -= 5;
			if(cloudX < screenWidth - cloudImage.getWidth()) {
				cloudX = screenWidth;
		}
	}

	/**
	 * The light image moves 15 pixels per frame and is drawn only while its x is under 170. Once i
	 * + logoOffset passes 280, the sweep restarts: with i = 18 it is visible for offsets 0 to 150
	 * and wraps when the offset reaches 270.
	 */
	private void drawTitleBanner(Graphics g, int i, int j) {
			g.drawImage(wordImage, i + 8, j + 53, 0);
			if(i + logoOffset < 170) {
				g.drawImage(lightImage, i + logoOffset, j + 50, 0);
		}
			g.drawImage(logoImage, i, j, 0);
			logoOffset += 15;
			if(i + logoOffset > 280) {
				logoOffset = 0;
		}
	}

	// --- 静态初始化 ---

	public static void staticClinitSuperClone() {
		// Sets loginState back to its declared start value of 1.
		MultiME.classLoaded("");
		loginState = 1;
	}

	/**
	 * Static fields outlive any one instance, so this puts them back to menu mode with no pending
	 * setup, line or server group.
	 */
	public static void staticSuperCleaningRoutine() {
		mode = 0;
		menuIndex = 0;
		loginState = 0;
		awaitingSetup = false;
		lineNo = 0;
		serverGroup = null;
	}

}
