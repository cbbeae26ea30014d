/*
 * Result popup that scrolls a list of MenuItem4 entries through a three-row window under a header
 * item. It moves fast at first and then slows for the final steps, until the middle row settles on
 * the second-to-last entry. Once settled it shows a press-5 prompt and a key sprite, and after 100
 * more frames it closes itself through mapValue. Callers must fill items with at least three
 * entries and set cursor before the first draw.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ResultPanel implements Renderable {
        
        public Vector items = new Vector();
        public MenuItem4 cursor;
        public SpriteFrame button;
        public String title;
        public int index = 1;
        public int page = 0;
        public int pageCount = 1;
        public short selectedKey = -1;
        public int counter = 0;

        /**
         * Any key except -1000 closes the panel once the scroll has settled: it is removed from
         * the popups list and "lucky over" is sent. The result is -1000 in every case.
         */
        public final int mapValue(int key) {
            if (index >= items.size() - 2 && key != -1000) {
                MainCanvas2.gameLogic.popups.removeElement(this);
                MainCanvas2.sendCommand("lucky over");
            }
            return -1000;
        }

        public final int[] transform(int[] items) {
            return null;
        }

        public final byte readByte(Vector arg) {
            return 0;
        }

        public final void draw(Graphics g) {
            // Counts frames after settling; the 100th such frame closes the panel as if a key were
            // pressed.
            if (index >= items.size() - 2) {
                counter++;
                if (counter >= 100) {
                    mapValue(100);
                }
            }
            if (title != null) {
                MainCanvas2.instance.fillTiled(g, title, 0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
            }
            int dy = (MainCanvas2.screenHeight - 150) / 2;
            MainCanvas2.instance.drawTouchPad(g, 5, dy, MainCanvas2.screenWidth - 10, 29);
            cursor.drawWidth = MainCanvas2.screenWidth - 10;
            cursor.draw(g, 16777215, MainCanvas2.screenWidth / 2 - cursor.width / 2, dy + (29 - cursor.pixelHeight) / 2, true);
            MainCanvas2.instance.drawTouchPad(g, 5, dy + 30, MainCanvas2.screenWidth - 10, 100);
            g.setColor(0xA98ECE);
            // The highlight bar lies behind the middle row, where the entry at index is drawn.
            g.fillRect(10, dy + 60, MainCanvas2.screenWidth - 21, 30);
            
            // The rows show entries index-1, index and index+1. Because index stops at size-2,
            // index+1 is at most the last entry.
            for (byte i=0; i<3; i++) {
                MenuItem4 item = (MenuItem4) items.elementAt(index - 1 + i);
                item.draw(g, 0, MainCanvas2.screenWidth / 2 - item.width / 2, dy + 30 + i*30, false);
            }
            if (index < items.size() - 2) {
                // Up to four steps from the end, the window moves one entry per frame. After that,
                // each step waits one frame longer than the one before. With pageCount 1, page
                // goes from 0 to 1, then pageCount becomes 2 and index moves, so that step takes 2
                // frames; the next step takes 3, then 4.
                if (index < items.size() - 6) {
                    index++;
                }
                else {
                    if (page < pageCount) {
                        page++;
                    }
                    else {
                        pageCount++;
                        page = 0;
                        index++;
                    }
                    return;
                }
            }
            else {
                MainCanvas2.instance.drawTouchPad(g, 5, dy + 130, MainCanvas2.screenWidth - 10, MainCanvas2.fontHeight + 6);
                g.setColor(0x984835);
                g.fillRect(10, dy + 133, MainCanvas2.screenWidth - 20, MainCanvas2.fontHeight);
                g.setColor(0xffffff);
                g.drawString("按5键继续", MainCanvas2.screenWidth / 2, dy + 133, 17);
                selectedKey = Short.parseShort((String) MainCanvas2.settings.get("button", page));
                // A stored value of -1 falls back to key 13.
                if (selectedKey == -1) {
                    selectedKey = 13;
                }
                // The sprite is built on the first settled frame and is drawn only from the
                // following frame on.
                if (button == null) {
                    button = Actor3.spriteFor(selectedKey);
                }
                else {
                    button.draw(g, null, MainCanvas2.screenWidth - 33, dy + 153, 0, MainCanvas2.tick);
                }
            }
        }
        static { MultiME.classLoaded("jq"); }

        public static void staticClinitSuperClone() {
            MultiME.classLoaded("jq");
        }

        public static void staticSuperCleaningRoutine() {}
    }
