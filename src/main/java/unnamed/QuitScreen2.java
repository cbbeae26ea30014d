/*
 * Shows an exit screen: the constructor fills noteLines from the "quitNote" setting or three
 * built-in lines and registers itself with MainCanvas.inputScreen, paint centres them on black
 * with two soft keys, and key -6 or -7 (also produced by touches via getDefaultIds) sets
 * MainCanvas.stopped, -6 first making a platformRequest.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class QuitScreen2 implements ListRenderer
{
	public String[] noteLines;

	public QuitScreen2()
	{
		String note;
		if((note = (String)MainCanvas.settings.get("quitNote", MainCanvas.tick)) != null)
		{
			// wrap the note into lines of eight characters
			this.noteLines = new String[(note.length() + 7) / 8];

			for(int i = 0; i < this.noteLines.length; ++i)
			{
				// The >= also catches exact multiples, e.g. 16 chars: at i=1, 16 >= 16, so
				// substring(8) takes the rest.
				if(i * 8 + 8 >= note.length())
				{
					this.noteLines[i] = note.substring(i * 8);
					break;
				}

				this.noteLines[i] = note.substring(i * 8, i * 8 + 8);
			}
		}
		else
		{
			this.noteLines = new String[3];
			this.noteLines[0] = "\u8bbf\u95ee\u624b\u673a\u6e38\u620f\u4e13\u4e1a\u7f51\u7ad9";
			this.noteLines[1] = "\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39";
			this.noteLines[2] = "\u7cbe\u5f69\u6e38\u620f\u548c\u5b9e\u7528\u7a0b\u5e8f";
		}

		MainCanvas.inputScreen.entries.addElement(this);
	}

	public final int passThrough(int key)
	{
		if(key == -6)
		{
			try
			{
				MainCanvas.midlet.platformRequest("http://portal.example/td/cexitds2.jsp?ver=" + MainCanvas.getVersion(null));
				// Reached only if platformRequest does not throw; an exception leaves the screen
				// running.
				MainCanvas.stopped = true;
			}
			catch(Exception e)
			{
			}
		}
		else if(key == -7)
		{
			MainCanvas.stopped = true;
		}

		return -1000;
	}

	public final void paint(Graphics g)
	{
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(16777215);
		// Integer division: 3 lines gives 3/2 = 1, so drawing starts one font height above the
		// vertical centre.
		int y = MainCanvas.screenHeight / 2 - this.noteLines.length / 2 * MainCanvas.fontHeight;

		for(int i = 0; i < this.noteLines.length; ++i)
		{
			// Anchor 17 is Graphics.TOP | Graphics.HCENTER.
			g.drawString(this.noteLines[i], MainCanvas.screenWidth / 2, y, 17);
			y += MainCanvas.fontHeight;
		}

		MainCanvas.instance.drawSoftKeys(g, "\u786e\u5b9a", "\u53d6\u6d88", false);
	}

	public final byte validate(Vector items)
	{
		return 0;
	}

	public final int[] getDefaultIds(int[] point)
	{
		if(point != null)
		{
			if(MainCanvas.inLeftButton(point))
			{
				this.passThrough(-6);
			}
			else if(MainCanvas.inRightButton(point))
			{
				this.passThrough(-7);
			}
		}

		return null;
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static
	{
		MultiME.classLoaded("el");
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("el");
	}
}
