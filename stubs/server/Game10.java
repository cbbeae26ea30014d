/*
 * G10's part of the stand-in game server (see GameServer and Game): G10's screens send and parse what
 * G2's do, except the answers overridden here. It is NOT the product's server.
 */
package server;

final class Game10 extends Game {
    Game10() {
        super(10);
    }

    /** The map's key 3 ("cache 3") asks for the players in the game: a table (GridMenu6) whose rows ask for a player's info. */
    @Override
    void cache(Session s, String key, Reply r) {
        if (!key.equals("3")) {
            super.cache(s, key, r);
            return;
        }
        StringBuilder rows = new StringBuilder("|名字|等级|金币");
        int count = 1;
        for (Session o : sessions.values()) {
            if (o.name != null) {
                rows.append("/|[").append(o.name).append(']').append(o.name).append("|1|").append(o.account.gold);
                count++;
            }
        }
        r.text("<table(cells:" + count + "*3)(x:chatfb 2 )(row)(noFirst)>在线玩家" + rows);
    }
}
