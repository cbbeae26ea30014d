/*
 * G6's part of the stand-in game server (see Game): G6's screens send and parse as G2's do, except where
 * this class overrides an answer. It is NOT the product's server: it was written from G6's client code.
 */
package server;

final class Game6 extends Game {
    Game6() {
        super(6);
    }
}
