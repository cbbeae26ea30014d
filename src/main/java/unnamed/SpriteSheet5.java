/*
 * Decodes a packed sprite sheet: a region table, optional per-layer byte blocks, then image bytes
 * for Image.createImage. drawFrame cuts one region out of the image and draws it top-left at x, y
 * with a given transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SpriteSheet5 {

    public byte[][] frameData;

    public Image image = null;

    /* 每个区域4个值: x, y, 宽, 高 */
    public short[] regions;

    public byte layerCount;

    public int frameSize;

    static {
        MultiME.classLoaded("og");
    }

    public SpriteSheet5 (int level, byte[] data) {
        int i, offset = 2;

        // Reading starts at offset 2, where one byte counts regions of four values each.
        regions = new short[data[offset++] * 4];
	for (i=0; i<regions.length; i++)
            regions[i] = (short)(data[offset++]&0xff);

        // 分层图片数据
        layerCount = data[offset++];
        if (layerCount > 0) {
            // Block size is a little-endian 16-bit value shared by every layer; bytes 0x10, 0x01
            // give 272.
            frameSize = (data[offset]&0xff) + ((data[offset+1]&0xff)<<8);
            offset += 2;

            frameData = new byte[layerCount][];
            for (i=0; i<frameData.length; i++) {
                frameData[i] = new byte[frameSize];
                System.arraycopy (data, offset, frameData[i], 0, frameSize);
                offset += frameSize;
            }
        }

        // 读入图片数据
        image = Image.createImage (data, offset, data.length-offset);
    }

    // 释放类
    public static void staticSuperCleaningRoutine() {}

    /* 根据参数绘制裁剪指定的精灵帧 */
    public final void drawFrame (Graphics g, int x, int y, int frame, int user) {
        // Frame n reads regions[4n] through regions[4n+3], and user is passed as the drawRegion
        // transform.
        g.drawRegion (image,
            regions[frame*4], 
            regions[frame*4+1],
            regions[frame*4+2], 
            regions[frame*4+3],
            user, x, y, Graphics.TOP|Graphics.LEFT);
    }

    // 初始化类
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("og");
    }
}
