/*
 * Stand-in for MultiME's FakeMIDlet, the base of every game and link MIDlet in the bundle.
 * Each start of a game MIDlet resets the static state that an earlier run left behind.
 */
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
    protected FakeMIDlet() {
        MultiME.restart();
    }
}
