/*
 * Stand-in for the runtime's MMAPI Manager, put ahead of it on the class path: the runtime
 * gives no player for "capture://video", so this one hands out the stand-in camera.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://video")) {
            return new CameraPlayer();
        }
        throw new MediaException("no player for " + locator);
    }
}
