package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// G1: splits the server's messages into tokens, and draws the frames of the touch buttons
public final class Tokenizer
{
  public static String source;
  public static int position;
  public static String delimiter;

  static
  {
    MultiME.classLoaded("c");
  }

  public static void init(String text, int start, String separator)
  {
    source = text;
    position = start;
    delimiter = separator;
  }

  public static String nextToken()
  {
    String token = null;
    int end = source.indexOf(delimiter, position);
    if (end == position)
    {
      token = "";
      position = (end + 1);
    }
    else if (end > position)
    {
      token = source.substring(position, end);
      position = (end + 1);
    }
    else if (position < source.length())
    {
      token = source.substring(position);
      position = (source.length() + 1);
    }
    return token;
  }

  public static int nextInt()
  {
    try
    {
      return Integer.parseInt(nextToken());
    }
    catch (Exception e) {
    }
    return 0;
  }

  public static String[] split(String text, String separator)
  {
    Vector parts = new Vector();
    int start = 0;
    int end;
    while ((end = text.indexOf(separator, start)) != -1)
    {
      parts.addElement(text.substring(start, end));
      start = end + separator.length();
    }
    parts.addElement(text.substring(start));
    if (parts.size() > 0)
    {
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
    }
    return null;
  }

  public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int insetX, int insetY)
  {
    graphics.drawLine(x + insetX, y, x + width - insetX, y);
    graphics.drawLine(x + insetX, y + height, x + width - insetX, y + height);
    graphics.drawLine(x, y + insetY, x, y + height - insetY);
    graphics.drawLine(x + width, y + insetY, x + width, y + height - insetY);
  }

  public static void drawImageFrame(Graphics graphics, Image image, int x, int y, int width, int height)
  {
    graphics.drawImage(image, x, y, 0);
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + width, y, 24);
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y + height, 36);
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x + width, y + height, 40);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("c");
  }

  public static void staticSuperCleaningRoutine()
  {
    source = null;
    position = 0;
    delimiter = null;
  }
}
