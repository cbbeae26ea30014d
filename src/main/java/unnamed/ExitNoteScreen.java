/*
 * Shows a full-screen exit note in white text on black, with two soft keys, and registers itself
 * on the touch controller's menu stack when constructed. The text comes from the "quitNote"
 * setting cut into eight-character lines, or else a fixed three-line message. Key codes and taps
 * on the soft-key buttons both end in lookup, which sets GameCanvas2.quitting and, for the left
 * key, first opens a web page carrying the build version.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ExitNoteScreen implements ItemRenderer {
    public String[] lines;

    static {
        MultiME.classLoaded("gg");
    }

    /**
     * Always returns -1000. Key -6 calls platformRequest and then sets quitting, and key -7 only
     * sets quitting. If the request throws, quitting is left unchanged.
     */
    public final int lookup(int key) {
        if (key == -6) {
            try {
                GameCanvas2.midlet.platformRequest(new StringBuffer().append("http://portal.example/td/cexitds2.jsp?ver=").append(GameCanvas2.buildVersion(null)).toString());
                GameCanvas2.quitting = true;
            } catch (Exception exception) {
            }
        } else if (key == -7) {
            GameCanvas2.quitting = true;
        }

        return -1000;
    }

    public final void draw(Graphics g) {
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        g.setColor(0xffffff);
        
        // Starts half the block's height above the centre, using integer division: 3 lines with
        // fontHeight 12 gives 3 / 2 = 1, so y = screenHeight / 2 - 12.
        int y = GameCanvas2.screenHeight / 2 - lines.length / 2 * GameCanvas2.fontHeight;
        for (int i = 0; i < lines.length; i++) {
            // Anchor 17 is HCENTER | TOP, so each line is centred on the screen's midline at its
            // top edge.
            g.drawString(lines[i], GameCanvas2.screenWidth / 2, y, 17);
            y += GameCanvas2.fontHeight;
        }
        GameCanvas2.instance.drawSoftKeys(g, "\u786E\u5B9A", "\u53D6\u6D88", false);
    }

    /**
     * Routes a tap on the left or right button to the same handling as keys -6 and -7. The result
     * is always null.
     */
    public final int[] remap(int[] touch) {
        if (touch != null)
            if (GameCanvas2.hitLeftButton(touch))
                lookup(-6);
            else if (GameCanvas2.hitRightButton(touch))
                lookup(-7);
        return null;
    }

    /**
     * Ignores the vector and always returns 0.
     */
    public final byte pack(java.util.Vector vector) {
        return 0;
    }

    public ExitNoteScreen() {
        String note = (String) GameCanvas2.settings.get("quitNote", GameCanvas2.tick);
        if (note != null) {
            // Break the note into lines of at most eight characters
            lines = new String[(note.length() + 7) / 8];
            for (int i = 0; i < lines.length; i++)
                if (i * 8 + 8 >= note.length()) {
                    lines[i] = note.substring(i * 8);
                    break;
                } else {
                    lines[i] = note.substring(i * 8, i * 8 + 8);
                }
        } else {
            lines = new String[3];
            lines[0] = "\u8BBF\u95EE\u624B\u673A\u6E38\u620F\u4E13\u4E1A\u7F51\u7AD9";
            lines[1] = "\u4E0B\u8F7D\u66F4\u591A\u514D\u8D39";
            lines[2] = "\u7CBE\u5F69\u6E38\u620F\u548C\u5B9E\u7528\u7A0B\u5E8F";
        }
        // Runs after lines is filled in both branches, so the screen is never on the stack without
        // text.
        GameCanvas2.touchController.menuStack.addElement(this);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("gg");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
