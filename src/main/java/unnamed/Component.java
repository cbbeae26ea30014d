package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** G1's screen: the canvas and the controller hand it keys, pointer and messages, and let it draw. */
public interface Component
{
    void paint(Graphics g);
    int handleKey(int key);
    int[] handlePointer(int[] point);
    byte processMessages(Vector messages);
}
