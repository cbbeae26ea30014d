/*
 * Builds an exit screen from the "quitNote" setting or a fixed three-line fallback, then registers
 * itself in the world's dialog list. It draws those lines centred on a black screen above a
 * two-button bottom bar. Key -6 or a left-button touch makes a platform request with the version
 * string appended, then flags exit. Key -7 or a right-button touch flags exit directly.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Exit screen. Shows the "quitNote" setting split into lines of 8 characters,
 * or a default three-line message when the setting is missing.
 */
public final class QuitNotice implements RenderSource
{
	public String[] items;

public QuitNotice()   {
              String string;
             if ((string = (String) MainCanvas5.settings.get("quitNote", MainCanvas5.frameCount)) != null) {
                   // Ceiling division into 8-character chunks: a length of 19 gives (19+7)/8 = 3
                   // entries of 8, 8 and 3 characters; an empty note gives an empty array.
                   this.items = new String[(string.length() + 7) / 8];
                  int i = 0;
                  while (i < this.items.length) {
                      // The last chunk takes the remainder without an end index. With 16
                      // characters, i=1 gives 16 >= 16, so items[1] = substring(8).
                      if (8 * i + 8 >= string.length()) {
                             this.items[i] = string.substring(8 * i);
                          break;
                      }
                          this.items[i] = string.substring(8 * i, 8 * i + 8);
                      ++i;
                  }
             } else {
                   this.items = new String[3];
                   this.items[0] = "访问手机游戏专业网站";
                   this.items[1] = "下载更多免费";
                   this.items[2] = "精彩游戏和实用程序";
             }
             MainCanvas5.world.dialogs.addElement(this);
}
public int getSpriteIndex(int keyCode)   {
                     if (keyCode == -6) {
                         try {
                             MainCanvas5.midlet.platformRequest(new StringBuffer().append("http://portal.example/td/cexitds2.jsp?ver=").append(MainCanvas5.getVersionString(null)).toString());
                             // Exit is flagged only if platformRequest does not throw; an
                             // exception leaves the screen open.
                             MainCanvas5.exitRequested = true;
                         } catch (Exception e) {
                         }
                     } else if (keyCode == -7) {
                         MainCanvas5.exitRequested = true;
                     }
                     return -1000;
}
public void draw(Graphics g)   {
               g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
              g.setColor(0);
              g.fillRect(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
              g.setColor(16777215);
              // Integer halving of the line count: 3 lines give 3/2 = 1, so drawing starts one
              // font height above mid-screen; anchor 17 is HCENTER|TOP.
              int n = MainCanvas5.screenHeight / 2 - this.items.length / 2 * MainCanvas5.fontHeight;
              int i = 0;
              while (i < this.items.length) {
               g.drawString(this.items[i], MainCanvas5.screenWidth / 2, n, 17);
                  n += MainCanvas5.fontHeight;
                  ++i;
              }
              MainCanvas5.instance.drawBottomBar(g, "确定", "取消", false);
}
public byte summarize(Vector vector)   {
               return 0;
}
public int[] translateIds(int[] dst)   {
                     // A null array means there was no touch, so nothing happens.
                     if (dst != null) {
                         if (MainCanvas5.isLeftButtonHit(dst)) {
                             this.getSpriteIndex(-6);
                         } else if (MainCanvas5.isRightButtonHit(dst)) {
                             this.getSpriteIndex(-7);
                         }
                     }
                     return null;
}
public static void staticClinitSuperClone() {
	MultiME.classLoaded("rc");
}
public static void staticSuperCleaningRoutine() {
}
static {
	// Reports "rc" as loaded when the class initializes, the same call staticClinitSuperClone
	// makes.
	MultiME.classLoaded("rc");
}
}
