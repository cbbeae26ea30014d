/*
 * G10's part of the stand-in game server (see GameServer and Game): G10's screens send and parse what
 * G2's do, except the answers overridden here. It is NOT the product's server.
 */
package server;

final class Game10 extends Game {
    Game10() {
        super(10);
    }
}
