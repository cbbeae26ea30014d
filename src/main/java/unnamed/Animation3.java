package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// .img 图块集: 区域表 + PNG 图片
public final class Animation3
{
  public Image image;
  public short[] regions;

  static
  {
    MultiME.classLoaded("db");
  }

  public Animation3(int id, byte[] data)
  {
    int regionCount = data[2];
    this.regions = new short[regionCount * 4];
    for (int i = 0; i < this.regions.length; i++)
      this.regions[i] = (short)(data[3 + i] & 0xFF);
    int pos = 3 + regionCount * 4;
    int paletteCount = data[pos++];
    if (paletteCount > 0)
      pos += 2 + paletteCount * ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
    this.image = Image.createImage(data, pos, data.length - pos);
  }

  public final void draw(Graphics g, int x, int y, int region, int transform)
  {
    g.drawRegion(this.image, this.regions[region * 4], this.regions[region * 4 + 1], this.regions[region * 4 + 2], this.regions[region * 4 + 3], transform, x, y, 20);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("db");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
