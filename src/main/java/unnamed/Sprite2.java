package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// .spt 精灵: 图块集表, 帧(每块5字节), 动作序列
public final class Sprite2
{
  public short[] ids; // >=100 为 .img 编号, 否则为 draw 传入数组的下标
  public byte[][] parts; // 每帧的块: 图块集下标, 区域, dx, dy, 变换
  public byte[][] frames; // 每个动作的帧序列
  public short height;

  static
  {
    MultiME.classLoaded("da");
  }

  public Sprite2(int id, byte[] data)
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
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    byte[] part = this.parts[frame];
    for (int i = 0; i < part.length; i += 5) {
      short id = this.ids[part[i] & 0xFF];
      Animation3 set = null;
      if (id >= 100)
        set = Actor2.getAnimation(id);
      else if (indices != null)
        set = Actor2.getAnimation(indices[id]);
      if (set != null)
        set.draw(g, x + part[i + 2], y - part[i + 3], part[i + 1], part[i + 4]);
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
    MultiME.classLoaded("da");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
