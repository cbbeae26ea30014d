/*
 * G8's part of the stand-in game server (see Game, GameServer): G8's screens send and parse G2's formats,
 * so G2's answers serve it; the one addition is the table that the map's key 3 asks for ("cache 3"),
 * which G8's grid menu (MenuGrid) shows. It is NOT the product's server.
 */
package server;

final class Game8 extends Game {
    Game8() {
        super(8);
    }

    /** "cache 3": the players in the game with their gold, as a <table> (MenuGrid); a row asks for that player's status. */
    @Override
    void cache(Session s, String key, Reply r) {
        if (!key.equals("3")) {
            super.cache(s, key, r);
            return;
        }
        StringBuilder rows = new StringBuilder("|名字|金币");
        int count = 1;
        for (Session o : sessions.values()) {
            if (o.name != null) {
                rows.append("/|[").append(o.name).append(']').append(o.name).append('|').append(o.account.gold);
                count++;
            }
        }
        // MenuGrid: title, then rows split by "/", each "|cell|cell"; a cell may start with [its command]
        r.text("<table(cells:" + count + "*2)(x:chatfb 2 )(noFirst)>在线玩家" + rows);
    }
}
