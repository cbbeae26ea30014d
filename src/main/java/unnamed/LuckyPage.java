/*
 * Runs a scrolling three-row list that slows down and stops, then waits to be dismissed. draw is
 * called once per frame: it advances position through items, first one row per frame and then ever
 * more slowly, until the window shows the last three rows. After that it draws a "press 5 to
 * continue" prompt with a key icon, and after 100 more frames it calls getSize itself. getSize
 * then removes the page from the controller's menu stack and sends "lucky over".
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class LuckyPage implements Renderer4 {
				public ListItem9 headerItem;
				public Vector items = new Vector();
				public String hint;
				public int keyIndex = 0;
				public int stage = 1;
				public int position = 1;
				public short keyCode = -1;
				public SpriteAnimation2 keyIcon;
				public int waitTicks = 0;

			/**
			 * Always returns -1000. It closes the page only after scrolling has stopped, so keys
			 * pressed mid-scroll do nothing, and a key value of -1000 never closes it.
			 */
			public final int getSize(int key) {
				if (position >= items.size() - 2 && key != -1000) {
					MainCanvas4.controller.menuStack.removeElement(this);
					MainCanvas4.sendMessage("lucky over");
				}
				return -1000;
			}

			public final void draw(Graphics g) {
				if (position >= items.size() - 2) {
					// waitTicks counts frames after scrolling stops; the 100th such frame closes
					// the page as if a key had been pressed.
					waitTicks++;
					if (waitTicks >= 100) {
						getSize(100);
					}
				}if (hint != null) {
					MainCanvas4.instance.drawTiled(g, hint, 0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
				}

				// Centres a block about 150 pixels tall: a 29-pixel header, a 100-pixel box
				// holding three 30-pixel rows, then the prompt at y + 130.
				int y = (MainCanvas4.screenHeight - 150) / 2;
				MainCanvas4.instance.drawTouchButton(g, 5, y, MainCanvas4.screenWidth - 10, 29);
				headerItem.maxWidth = MainCanvas4.screenWidth - 10;
				headerItem.draw(g, 0xffffff, MainCanvas4.screenWidth / 2 - headerItem.width / 2, y + (29 - headerItem.height) / 2, true);
				MainCanvas4.instance.drawTouchButton(g, 5, y + 30, MainCanvas4.screenWidth - 10, 100);
				// This band sits behind the middle row (y + 60), which shows the item at index
				// position.
				g.setColor(0xA98ECE);
				g.fillRect(10, y + 60, MainCanvas4.screenWidth - 21, 30);
				for (int x = 0; x < 3; x ++) {
					// The rows show items position-1, position and position+1. Because position
					// stops at size-2, the highest index read is size-1, and items needs at least
					// three entries.
					ListItem9 item = (ListItem9)items.elementAt(position - 1 + x);
					item.draw(g, 0, MainCanvas4.screenWidth / 2 - item.width / 2, y + 30 + (x * 30), false);
				}

				// Scroll the list, slowing down near the end
				if (position < items.size() - 2) {
					// In the fast phase the list advances one row per frame until position reaches
					// size-6.
					if (position < items.size() - 6) {
						position ++;
					}else if (keyIndex < stage) {
						// In the slow phase keyIndex counts frames up to stage, so each step takes
						// stage+1 frames. From size-6 the last four steps take 2, 3, 4 and 5
						// frames.
						keyIndex ++;
					}else{
						// Resetting keyIndex here leaves it at 0 when scrolling stops, so the
						// button setting below is read at index 0.
						stage ++;
						keyIndex = 0;
						position ++;
					}
				}else{
					MainCanvas4.instance.drawTouchButton(g, 5, y + 130, MainCanvas4.screenWidth - 10, MainCanvas4.fontHeight + 6);
					g.setColor(0x984835);
					g.fillRect(10, y + 133, MainCanvas4.screenWidth - 20, MainCanvas4.fontHeight);
					g.setColor(0xffffff);
					g.drawString("按5键继续", MainCanvas4.screenWidth / 2, y + 133, Graphics.TOP | Graphics.HCENTER);
					// keyCode is re-read on every end frame, but keyIcon is looked up only once
					// and keeps the first code's sprite.
					keyCode = Short.parseShort((String)MainCanvas4.settings.get("button", keyIndex));
					if (keyCode == -1) {
						keyCode = 13;
					}
					// The icon is fetched on the first end frame and drawn from the next frame on,
					// animated by the global frameCounter.
					if (keyIcon == null) {
						keyIcon = Actor5.findSprite(keyCode);
					}else{
						keyIcon.draw(g, null, MainCanvas4.screenWidth - 33, y + 153, 0, MainCanvas4.frameCounter);
					}
				}
			}

			public final byte selectIndex(Vector buffers) {
				return 0;
			}

			public final int[] transform(int[] keyCodes) {
				return null;
			}

			static{MultiME.classLoaded("pb");}public static void staticClinitSuperClone(){MultiME.classLoaded("pb");}public static void staticSuperCleaningRoutine(){}}
