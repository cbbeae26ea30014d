/* Stand-in for MultiME's PublicKeys: marks a canvas whose key events the bundle passes on (see MultiME.globalKey*). */
package multime.misc;

public interface PublicKeys {
}
