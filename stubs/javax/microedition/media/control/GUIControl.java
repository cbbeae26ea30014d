/* Stand-in for MMAPI's GUIControl, which the runtime lacks: the members the photo screens call. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
