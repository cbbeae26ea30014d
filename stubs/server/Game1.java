/*
 * G1's part of the stand-in game server (see Game, GameServer): G1's screens send and parse G2's formats,
 * so G2's answers serve it, except where G1's screens differ: its game menu lists what G1 has (no inbox,
 * no photo), the map's key 9 gets a form (TextPage), and the map file carries an animated tile set
 * (AnimatedTile). It is NOT the product's server.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class Game1 extends Game {
    /** The pond of animated water: tiles (POND_X..POND_X+2, POND_Y..POND_Y+1). */
    static final int POND_X = 2, POND_Y = 16;

    /** Each account's signature (the form of key 9). */
    final Map<String, String> signs = new HashMap<String, String>();

    Game1() {
        super(1);
    }

    @Override
    Session command(Session s, String line, Reply r) {
        if (s == null || !line.startsWith("sign ")) {
            return super.command(s, line, r);
        }
        // TextPage sends its (x:) prefix and then each field as GS + text; its back key sends the prefix + "cancel"
        String arg = line.substring(5);
        if (arg.equals("cancel")) {
            r.text("<r>cnt");
        } else if (arg.trim().length() <= 1) {
            r.text("<pmg>签名不能为空");
        } else {
            signs.put(s.account.usr, arg.substring(1));
            r.text("<pmg>你的个性签名已改为：" + arg.substring(1));
        }
        return s;
    }

    @Override
    void cache(Session s, String key, Reply r) {
        if (key.equals("0") || key.equals("1")) {
            r.text("<menu>游戏菜单|[\u001cc7]频道发言|[\u001c3]在线玩家|[\u001c9]个性签名|[\u001b<quit>]退出游戏");
        } else if (key.equals("9")) {
            // TextPage: text, then an input field [(options)preset text]
            String sign = signs.get(s.account.usr);
            r.text("<form(x:sign )>个性签名：\u001a[(n:16)" + (sign == null ? "" : sign) + "]");
        } else {
            super.cache(s, key, r);
        }
    }

    /** G2's map with one animated tile set (2 frames of 16x8) drawn on the pond's cells. */
    @Override
    byte[] buildMap() {
        byte[] base = super.buildMap();
        byte[] png = waterTiles();
        int table = base.length;
        int set = table + 4;
        byte[] d = new byte[set + 2 + 40 + png.length];
        System.arraycopy(base, 0, d, 0, base.length);
        d[2] = 1; // one tile set
        d[4] = (byte) (table & 255);
        d[5] = (byte) (table >> 8);
        int len = 2 + 40 + png.length;
        d[table] = (byte) (set & 255);
        d[table + 1] = (byte) (set >> 8);
        d[table + 2] = (byte) (len & 255);
        d[table + 3] = (byte) (len >> 8);
        d[set] = 1; // frames - 1
        for (int k = 0; k < 20; k++) {
            d[set + 2 + 20 + k] = 1; // frame 1 draws the image's second 8-pixel column, frame 0 the first
        }
        System.arraycopy(png, 0, d, set + 42, png.length);
        for (int y = POND_Y; y < POND_Y + 2; y++) {
            for (int x = POND_X; x < POND_X + 3; x++) {
                int c = 20 + (y * MAP_COLS + x) * 4;
                d[c] = 0;     // tile set 0
                d[c + 1] = 0; // no edges
            }
        }
        return d;
    }

    static byte[] waterTiles() {
        BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, x < 8 ? 0x2050C0 : 0x3070E0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
