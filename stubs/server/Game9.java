/*
 * G9's part of the stand-in game server (see GameServer and Game). G9's screens read G2's answers, but
 * G9's map offers a system menu on its right soft key ("cache 0") with the wealth ranking, a <table> that
 * G9's CellMenu2 shows. It is NOT the product's server: it was written from what G9's screens send and parse.
 */
package server;

import java.util.ArrayList;
import java.util.List;

final class Game9 extends Game {
    Game9() {
        super(9);
    }

    @Override
    void cache(Session s, String key, Reply r) {
        if (key.equals("0")) {
            r.text("<menu>系统菜单|[\u001cxy_rank]财富排行|[\u001b<quit>]退出游戏");
        } else if (key.equals("xy_rank")) {
            r.text(ranking());
        } else {
            super.cache(s, key, r);
        }
    }

    /**
     * CellMenu2's grid: (cells:rows*columns), a title, then rows of '|'-led cells split by '/'; a cell's
     * [command] is sent when it is chosen (here: the player's details, chatfb 2).
     */
    String ranking() {
        List<Account> rich = new ArrayList<Account>();
        for (Account a : accounts.values()) {
            if (a.chars[0] != null) {
                rich.add(a);
            }
        }
        rich.sort((a, b) -> b.gold - a.gold);
        rich = rich.subList(0, Math.min(5, rich.size()));
        StringBuilder sb = new StringBuilder("<table(cells:" + (rich.size() + 1) + "*2)(noFirst)>财富排行|名字|金币");
        for (Account a : rich) {
            sb.append("/|[chatfb 2 ").append(a.chars[0]).append(']').append(a.chars[0]).append('|').append(a.gold);
        }
        return sb.toString();
    }
}
