/*
 * G5's part of the stand-in game server (see GameServer): G2's answers (Game), and on the map's key 3 a
 * grid menu (<table>, which G5's CellMenu shows) of the game menu's entries. It is NOT the product's
 * server: it was written from what G5's screens send and parse.
 */
package server;

final class Game5 extends Game {
    Game5() {
        super(5);
    }

    @Override
    void cache(Session s, String key, Reply r) {
        if (key.equals("3")) {
            r.text("<table(cells:2*3)(c:[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de)>\u5e38\u7528\u529f\u80fd"
                    + "|[\u001b<imshow]\u79c1\u804a\u4fe1\u7bb1|[\u001cc7]\u9891\u9053\u53d1\u8a00|[\u001cxy_flist]\u5728\u7ebf\u73a9\u5bb6"
                    + "/|[\u001b<photo>]\u62cd\u7167\u4e0a\u4f20|[\u001b<quit>]\u9000\u51fa\u6e38\u620f");
        } else {
            super.cache(s, key, r);
        }
    }
}
