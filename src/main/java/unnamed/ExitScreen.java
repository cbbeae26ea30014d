/*
 * Shows a full-screen exit message with two soft keys and stops the canvas when either key is
 * chosen. The constructor builds the message lines from the "quitNote" setting or from three
 * built-in lines, then adds the screen to the game logic's popups. Key codes go to mapValue, and
 * touches go through transform into the same keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ExitScreen
	implements Renderable
{
	public String[] quitLines;
	
	static
	{
		MultiME.classLoaded("jw");
	}
	
	public ExitScreen()
	{
		String quitNote = (String) MainCanvas2.settings.get("quitNote", MainCanvas2.tick);
		if (quitNote != null)
		{
			// Ceiling division into 8-character chunks: a 19-character note gives (19+7)/8 = 3
			// lines, covering characters 0–7, 8–15 and 16–18.
			quitLines = new String[(quitNote.length() + 7) / 8];
			for (int i = 0; i < quitLines.length; i++)
			{
				// The last chunk takes whatever remains, which may be fewer than eight characters.
				if (i * 8 + 8 >= quitNote.length())
				{
					quitLines[i] = quitNote.substring(i * 8);
					break;
				}
				quitLines[i] = quitNote.substring(i * 8, i * 8 + 8);
			}
		}
		else
		{
			quitLines = new String[3];
			quitLines[0] = "\u8bbf\u95ee\u624b\u673a\u6e38\u620f\u4e13\u4e1a\u7f51\u7ad9";
			quitLines[1] = "\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39";
			quitLines[2] = "\u7cbe\u5f69\u6e38\u620f\u548c\u5b9e\u7528\u7a0b\u5e8f";
		}
		MainCanvas2.gameLogic.popups.addElement(this);
	}
	
	public final byte readByte(Vector vector)  { return (byte) 0; }
	
	/**
	 * Key -6 requests a platform URL with the version appended, and stops only if that request
	 * does not throw. Key -7 stops directly. The result is -1000 for every key.
	 */
	public final int mapValue(int key)
	{
		if (key == -6)
		{
			try
			{
				MainCanvas2.midlet.platformRequest("http://portal.example/td/cexitds2.jsp?ver=".concat(String.valueOf(MainCanvas2.getVersionString(null))));
				MainCanvas2.stopped = true;
			}
			catch(Exception _ex)
			{
			}
		}
		else if (key == -7)
		{
			MainCanvas2.stopped = true;
		}
		return -1000;
	}
	
	public final void draw(Graphics g)
	{
		g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
		g.setColor(0xffffff);
		// With 3 lines, a font height of 20 and a screen height of 320, y = 160 - (3/2)*20 = 140.
		int y = MainCanvas2.screenHeight / 2 - quitLines.length / 2 * MainCanvas2.fontHeight;
		int i = 0;
		while (i < quitLines.length)
		{
			// Anchor 17 is HCENTER|TOP, so each line is centered horizontally on x.
			g.drawString(quitLines[i], MainCanvas2.screenWidth / 2, y, 17);
			y += MainCanvas2.fontHeight;
			i++;
		}
		MainCanvas2.instance.drawSoftKeys(g, "\u786e\u5b9a", "\u53d6\u6d88", false);
	}
	
	/**
	 * A touch on a soft key is turned into the same key code that mapValue handles. The method
	 * returns null in every case.
	 */
	public final int[] transform(int[] touch)
	{
		if (touch != null)
		{
			if (MainCanvas2.isLeftSoftKey(touch))
			{
				mapValue(-6);
			}
			else if (MainCanvas2.isRightSoftKey(touch))
			{
				mapValue(-7);
			}
		}
		return null;
	}

	public static void staticClinitSuperClone() { multime.MultiME.classLoaded("jw"); }
	public static void staticSuperCleaningRoutine() {}
}
