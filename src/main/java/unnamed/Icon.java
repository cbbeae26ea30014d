package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// G1: a .spt sprite: its image sheets (SpriteSheet3), frames of parts (5 bytes each) and action sequences
public final class Icon
{
  public short[] ids; // >=100 为 .img 编号, 否则为 draw 传入数组的下标
  public byte[][] parts; // 每帧的块: 图块集下标, 区域, dx, dy, 变换
  public byte[][] frames; // 每个动作的帧序列
  public short height;

  static
  {
    MultiME.classLoaded("l");
  }

  public Icon(int id, byte[] data)
  {
    this.ids = new short[data[1]];
    int pos = 2;
    for (int i = 0; i < this.ids.length; i++) {
      this.ids[i] = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
      pos += 2;
    }
    this.parts = new byte[data[pos++]][];
    for (int i = 0; i < this.parts.length; i++) {
      int n = data[pos++] * 5;
      this.parts[i] = new byte[n];
      System.arraycopy(data, pos, this.parts[i], 0, n);
      pos += n;
    }
    this.frames = new byte[data[pos++]][];
    for (int i = 0; i < this.frames.length; i++) {
      int n = data[pos++];
      this.frames[i] = new byte[n];
      System.arraycopy(data, pos, this.frames[i], 0, n);
      pos += n;
    }
    byte[] first = this.parts[this.parts.length > 1 ? 1 : 0];
    for (int i = 0; i < first.length; i += 5) {
      if (this.height < first[i + 3])
        this.height = first[i + 3];
    }
  }

  private void drawFrame(Graphics g, int[] indices, int x, int y, int frame)
  {
    g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
    byte[] part = this.parts[frame];
    for (int i = 0; i < part.length; i += 5) {
      short id = this.ids[part[i] & 0xFF];
      SpriteSheet3 set = null;
      if (id >= 100)
        set = Actor1.sheetOf(id);
      else if (indices != null)
        set = Actor1.sheetOf(indices[id]);
      if (set != null)
        set.drawRegionFrame(g, x + part[i + 2], y - part[i + 3], part[i + 1], part[i + 4]);
    }
  }

  public final void draw(Graphics g, int[] indices, int x, int y, int action, int tick)
  {
    try {
      byte[] sequence = this.frames[action];
      if (sequence.length > 0)
        drawFrame(g, indices, x, y, sequence[tick % sequence.length]);
    } catch (Exception e) {
    }
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("l");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
