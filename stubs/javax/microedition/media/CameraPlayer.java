/*
 * Stand-in camera: a Player whose VideoControl shows a generated picture in its viewfinder and takes
 * a PNG snapshot of it at the size the caller asks for ("encoding=png&width=W&height=H").
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer implements Player, VideoControl {
    private int state = UNREALIZED;

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-camera";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") || type.endsWith("GUIControl") ? this : null;
    }

    /** The viewfinder: an item showing the camera's picture. */
    public Object initDisplayMode(int mode, Object arg) {
        try {
            byte[] png = picture(160, 120);
            return new ImageItem(null, Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, "camera");
        } catch (MediaException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state != STARTED) {
            throw new MediaException("camera not started");
        }
        return picture(param(imageType, "width", 160), param(imageType, "height", 120));
    }

    /** The camera's (generated) picture as PNG. */
    private static byte[] picture(int width, int height) throws MediaException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                picture.setRGB(x, y, Color.HSBtoRGB((float) x / width, 0.6f, 0.4f + 0.6f * y / height));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", png);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return png.toByteArray();
    }

    private static int param(String query, String name, int fallback) {
        String key = name + "=";
        int i = query == null ? -1 : query.indexOf(key);
        if (i < 0) {
            return fallback;
        }
        int end = query.indexOf('&', i);
        return Integer.parseInt(query.substring(i + key.length(), end < 0 ? query.length() : end));
    }
}
