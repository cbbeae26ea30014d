/*
 * Parses a packed byte array into part ids, frames and sequences. It then draws one frame of a
 * chosen sequence by drawing each frame part from a SpriteSheet5 looked up through
 * Actor5.getSprite. computeMaxLevel needs frames filled first, so it runs last in the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * 精灵动画信息
 */
public final class SpriteAnimation2 {

    public short maxLevel;

    public short[] itemIds;

    public byte[][] frames, sequences;

    static {
	MultiME.classLoaded("of");
    }

    public SpriteAnimation2 (int level, byte[] defs) {
	int i, size, offset;

	// 读取标签id列表
	itemIds = new short[defs[1]];
	// Ids are 16-bit little-endian values from offset 2, and defs[1] gives their count, so three
	// ids end at offset 8.
	for (i=0; i<itemIds.length; i++)
	    itemIds[i] = (short)((defs[2+i*2]&0xff)+((defs[2+i*2+1]&0xff)<<8));
	offset = 2+i*2;

	// 获得具体的帧数据
	frames = new byte[defs[offset++]][];
	for (i=0; i<frames.length; i++) {
	    size = defs[offset++];
	    // Each frame part takes 5 bytes: part index, sheet frame, x offset, y offset and the
	    // transform passed to drawRegion.
	    frames[i] = new byte[size*5];
	    System.arraycopy (defs, offset, frames[i], 0, size*5);
	    offset += size*5;
	}

	// 获得具体的动画序列
	sequences = new byte[defs[offset++]][];
	for (i=0; i<sequences.length; i++) {
	    size = defs[offset++];
	    sequences[i] = new byte[size];
	    System.arraycopy (defs, offset, sequences[i], 0, size);
	    offset += size;
	}

	// 最大层次
	maxLevel = computeMaxLevel();
    }

    /**
     * 需要frames字段已经被赋值
     */
    private short computeMaxLevel() {
        byte temp = 0;
	// Scans frame 1 when several frames exist, else frame 0, keeping the largest y offset; the
	// result is never below 0.
	int offset = frames.length>1 ? 1 : 0;

	for (int i=0; i<frames[offset].length; i+=5) {
	    if (temp < frames[offset][i+3]) {
		temp = frames[offset][i+3];
	    }
	}

	return (short)temp;
    }

    /* 绘制指定的帧 */
    private void drawFrame (Graphics g, int[] args, int x, int y, int frame, int level) {
	SpriteSheet5 sheet = null;
	int i;

	g.setClip (0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);

	// 绘制
	for (i=0; i<frames[frame].length; i+=5) {
	    int temp = frames[frame][i]&0xff;
	    int temp2 = x + frames[frame][i+2];
	    // Y offsets are subtracted, so positive values draw above y.
	    int temp3 = y - frames[frame][i+3];

	    // 查找合适的动作
	    if (itemIds[temp]>=100) {
		sheet = Actor5.getSprite (itemIds[temp]);

	    } else if (args != null)
		sheet = Actor5.getSprite (args[itemIds[temp]]);

	    if (sheet != null) {
		sheet.drawFrame(g, temp2, temp3, frames[frame][i+1], frames[frame][i+4]);
		sheet = null;
	    }
	}
    }

    // 释放类
    public static void staticSuperCleaningRoutine() {}

    /**
     * @param g 绘图接口
     * @param args 小于100的标签id对应的精灵id表
     * @param x, y 绘制点x y坐标
     * @param sequence 动画序列号
     * @param level 当前播放的帧计数
     */
    public final void draw (Graphics g, int[] args, int x, int y, int sequence, int level) {
	try {
	    // 查找合适的动画
	    if (sequences[sequence].length > 0)
		drawFrame (g, args, x, y, sequences[sequence][level % sequences[sequence].length], level);
	} catch (Exception e) {
	}
    }

    // 初始化类
    public static void staticClinitSuperClone() {
	MultiME.classLoaded("of");
    }
}
