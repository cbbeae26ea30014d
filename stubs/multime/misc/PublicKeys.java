/*
 * Stand-in for MultiME's PublicKeys: a canvas that hands its key events to MultiME.globalKey* gets
 * them back through these handlers of its own.
 */
package multime.misc;

public interface PublicKeys {
    void __keyPressed(int key);

    void __keyReleased(int key);

    void __keyRepeated(int key);
}
