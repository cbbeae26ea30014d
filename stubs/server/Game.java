/*
 * One game's part of the stand-in game server (see GameServer): its accounts, characters, chat and
 * messages in memory, and its answers to the commands the game's screens send. This class answers as
 * G2's screens parse; a game whose screens parse other formats extends it and overrides those answers.
 * It is NOT the product's server: it was written from what the clients send and parse.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Game {
    /** Channels sent in answer to "#chs": name,id pairs (ChannelScreen2.loadChannels). */
    static final String CHANNELS = "综合,c0|世界,c1|门派,c2|队伍,c3|系统,c4|互动,c5";
    static final String MAP_NAME = "m1.sj";
    /** GET /lines: one status digit per line of the server (GameView line menu; 3 = good). */
    static final String LINES = "3";
    static final int MAP_COLS = 20;
    static final int MAP_ROWS = 20;
    static final int NPC_SELL = 1001, NPC_LUCKY = 1002, NPC_COVER = 1003, NPC_BATTLE = 1004;
    static final int MONSTER_UNIT = 900;
    static final int NPC_SPRITE = 30;
    /** A round asked for with "fight" and left unanswered this long (a little over the client's 25 s countdown) is played without the player. */
    static final long ROUND_TIMEOUT = 30000;

    final Random random = new Random();
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, Account> byCharName = new HashMap<String, Account>();
    final Map<Long, Session> sessions = new HashMap<Long, Session>();
    /** Photos received from PhotoUploadScreen, oldest first. */
    public final List<Photo> photos = new ArrayList<Photo>();
    long nextSid = 2;
    int nextUser = 1;
    int nextPlayerId = 1;
    long nextImId = 1;

    /** The game's number (G1..G10): it names the game's new accounts. */
    final int number;

    Game(int number) {
        this.number = number;
    }

    /** Makes an account, as a test's shortcut to "a known user and password". */
    public synchronized void addAccount(String usr, String pwd, String charName, int sex) {
        Account a = new Account(usr, pwd, sex);
        accounts.put(usr, a);
        if (charName != null) {
            a.chars[0] = charName;
            a.charSex[0] = sex;
            byCharName.put(charName, a);
        }
    }

    public synchronized boolean hasAccount(String usr) {
        return accounts.containsKey(usr);
    }

    // ---------------------------------------------------------------- transport

    /** GET /lines: the line status. */
    void lines(HttpExchange ex) throws IOException {
        byte[] b = LINES.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** POST / (commands) or POST /photo. */
    void serve(HttpExchange ex, boolean photo) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            byte[] answer;
            String sidOut;
            int status = 200;
            synchronized (this) {
                if (photo) {
                    answer = receivePhoto(body);
                    status = answer == null ? 403 : 200;
                    if (answer == null) {
                        answer = "refused".getBytes(StandardCharsets.UTF_8);
                    }
                    sidOut = null;
                } else {
                    long sid = 1;
                    String h = ex.getRequestHeaders().getFirst("X-Sid");
                    if (h != null) {
                        try {
                            sid = Long.parseLong(h.trim());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    Reply reply = new Reply();
                    Session s = sessions.get(sid);
                    for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                        if (line.length() > 0) {
                            s = command(s, line, reply);
                        }
                    }
                    if (s != null && s.choosing && System.currentTimeMillis() - s.asked >= ROUND_TIMEOUT) {
                        s.choosing = false;
                        round(s, false, reply); // the player's countdown is out: the boar hits, as for any action but an attack
                    }
                    if (s != null) {
                        for (String pushed : s.outbox) {
                            reply.text(pushed);
                        }
                        s.outbox.clear();
                    }
                    answer = reply.bytes();
                    sidOut = s == null ? "1" : String.valueOf(s.sid);
                }
            }
            if (sidOut != null) {
                ex.getResponseHeaders().set("X-Sid", sidOut);
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            OutputStream out = ex.getResponseBody();
            out.write(answer);
            out.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- commands

    /** Runs one command line of a session; returns the session (a login line makes a new one). */
    Session command(Session s, String line, Reply r) {
        if (line.startsWith("new ")) {
            return login(newAccount(line.substring(4).trim()), true, r);
        }
        int sep = line.indexOf('\u001f');
        if (sep > 0 && line.endsWith("\u001eds")) {
            Account a = accounts.get(line.substring(0, sep));
            String pwd = line.substring(sep + 1, line.length() - 3);
            if (a == null || !a.pwd.equals(pwd)) {
                r.text("<pmg>用户名或密码错误，请重新登录");
                return null;
            }
            return login(a, false, r);
        }
        if (s == null) {
            if (line.indexOf('\u001d') < 0 && !line.startsWith("#")) {
                r.text("<pmg>请先登录");
            }
            return null;
        }
        if (line.indexOf('\u001d') >= 0) {
            return s; // client version line of the login
        }
        if (line.endsWith("?") && !line.startsWith("chat ") && !line.startsWith("chatfb 1 ") && !line.startsWith("\u0016xx")) {
            r.text("<r>cnt"); // a menu left with its back key: its prefix and "?"
        } else if (line.equals("#chs")) {
            r.text("<chs>" + CHANNELS);
        } else if (line.startsWith("#maps ")) {
            int i = line.indexOf(' ', 6);
            s.cachedMaps = i < 0 ? "" : line.substring(i + 1);
        } else if (line.startsWith("#map ")) {
            r.map(MAP_NAME, buildMap());
        } else if (line.startsWith("<create>")) {
            create(s, line.substring(8), r);
        } else if (line.startsWith("<enter>")) {
            enter(s, line.substring(7).trim(), r);
        } else if (line.startsWith("cache ")) {
            cache(s, line.substring(6), r);
        } else if (line.startsWith("chat ")) {
            chat(s, line.substring(5), r);
        } else if (line.startsWith("\u0016xx")) {
            im(s, line.substring(3), r);
        } else if (line.startsWith("chatfb ")) {
            chatfb(s, line.substring(7), r);
        } else if (line.startsWith("channelswitch ")) {
            s.channelSwitches = line.substring(14);
        } else if (line.startsWith("o 1 ")) {
            npc(s, line.substring(4).trim(), r);
        } else if (line.startsWith("t l ")) {
            r.text("<r>cnt");
            r.text("<pmg>这里是" + line.substring(4).trim() + "号机关，什么也没有发生。");
        } else if (line.startsWith("storyend")) {
            r.text("<r>cnt");
        } else if (line.startsWith("sell ")) {
            sell(s, line.substring(5), r);
        } else if (line.equals("lucky over")) {
            r.text("<r>cnt");
            givePrize(s.account, s.lastLucky);
            r.text("<pmg>你得到了" + s.lastLucky + "。");
        } else if (line.startsWith("attack ") || line.equals("recovery") || line.equals("escape")
                || line.startsWith("eft") || line.equals("f9")) {
            battle(s, line, r);
        } else if (line.equals("lltz client")) {
            r.text("<pmg>当前在线玩家" + sessions.size() + "人。");
        } else {
            r.text("<r>cnt");
            r.text("<pmg>暂时无法执行：" + line);
        }
        return s;
    }

    Account newAccount(String sex) {
        String usr;
        do {
            usr = "g" + number + "u" + (1000 + nextUser++);
        } while (accounts.containsKey(usr));
        Account a = new Account(usr, String.valueOf(100000 + random.nextInt(900000)), "2".equals(sex) ? 2 : 1);
        accounts.put(usr, a);
        return a;
    }

    Session login(Account a, boolean created, Reply r) {
        for (Session old : new ArrayList<Session>(sessions.values())) {
            if (old.account == a) {
                sessions.remove(old.sid);
            }
        }
        Session s = new Session(nextSid++, a);
        sessions.put(s.sid, s);
        if (created) {
            r.text("<save>usr\u001e" + a.usr + "\u001epwd\u001e" + a.pwd);
        }
        r.text(charset(a));
        return s;
    }

    /** LoginScene "<r>charset": 2 characters, then [slot]count,spriteId:name per slot, '|' between. */
    String charset(Account a) {
        StringBuilder sb = new StringBuilder("<r>charset 3");
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                sb.append('|');
            }
            sb.append('[').append(i + 1).append("]1,");
            sb.append(a.chars[i] == null ? -1 : sprite(a.charSex[i])).append(':');
            sb.append(a.chars[i] == null ? "" : a.chars[i]);
        }
        return sb.toString();
    }

    /** Player sprites /c/1.spt and /c/2.spt (NPCs use /c/30.spt). */
    int sprite(int sex) {
        return sex == 2 ? 2 : 1;
    }

    void create(Session s, String arg, Reply r) {
        int colon = arg.indexOf(':');
        int sex = colon > 0 && arg.charAt(0) == '2' ? 2 : 1;
        String name = colon < 0 ? "" : arg.substring(colon + 1).trim();
        int slot = -1;
        for (int i = 2; i >= 0; i--) {
            if (s.account.chars[i] == null) {
                slot = i;
            }
        }
        String refused = null;
        if (name.indexOf('\u001d') >= 0) {
            r.text("<r>create 0"); // the name prompt was left with its back key
            return;
        } else if (name.length() < 2) {
            refused = "名字太短了，请输入2~8个字";
        } else if (name.length() > 8) {
            refused = "名字太长了，请输入2~8个字";
        } else if (byCharName.containsKey(name)) {
            refused = "这个名字已经有人用了";
        } else if (slot < 0) {
            refused = "角色已满";
        }
        if (refused != null) {
            r.text("<r>create 0");
            r.text("<pmg>" + refused);
            return;
        }
        s.account.chars[slot] = name;
        s.account.charSex[slot] = sex;
        byCharName.put(name, s.account);
        r.text(charset(s.account));
    }

    void enter(Session s, String slotText, Reply r) {
        int slot;
        try {
            slot = Integer.parseInt(slotText) - 1;
        } catch (NumberFormatException e) {
            slot = -1;
        }
        if (slot < 0 || slot > 2 || s.account.chars[slot] == null) {
            r.text("<pmg>没有这个角色");
            r.text(charset(s.account));
            return;
        }
        s.name = s.account.chars[slot];
        s.sex = s.account.charSex[slot];
        s.playerId = nextPlayerId++;
        if (nextPlayerId >= 800) {
            nextPlayerId = 1;
        }
        mapPackets(s, r);
        r.text("<gmes(chnl:c4)(name:系统)>欢迎" + s.name + "来到游戏世界。");
        for (String[] m : s.account.offline) {
            r.text(imLine(m));
        }
        s.account.offline.clear();
    }

    /** The packets that put the player on the map: id 1 (map name), id 4 (sprites), then "<r>walk id". */
    void mapPackets(Session s, Reply r) {
        byte[] name = MAP_NAME.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(128 + name.length);
        p.write(name, 0, name.length);
        r.packet(1, p.toByteArray());
        p.reset();
        sprite(p, s.name, sprite(s.sex), s.playerId, 9, 10);
        sprite(p, "商人", NPC_SPRITE, NPC_SELL, 6, 6);
        sprite(p, "幸运星", NPC_SPRITE, NPC_LUCKY, 12, 6);
        sprite(p, "画师", NPC_SPRITE, NPC_COVER, 6, 13);
        sprite(p, "野猪", NPC_SPRITE, NPC_BATTLE, 13, 13);
        r.packet(4, p.toByteArray());
        r.text("<r>walk " + s.playerId);
    }

    /** One sprite of packet 4: name, sprite id, facing, id, tile x, tile y (MapScene2.applyMapPacket). */
    static void sprite(ByteArrayOutputStream p, String name, int spriteId, int id, int x, int y) {
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        p.write(128 + b.length + 1);
        p.write(b, 0, b.length);
        p.write(0);
        varint(p, spriteId);
        varint(p, 6);
        varint(p, id);
        varint(p, x);
        varint(p, y);
    }

    static void varint(ByteArrayOutputStream p, int v) {
        if (v >= 0 && v < 127) {
            p.write(v);
        } else {
            p.write(127);
            p.write(v & 255);
            p.write((v >> 8) & 255);
        }
    }

    /**
     * The map file MapScene2.loadMap reads: a 20-byte header (little-endian offsets), 4 bytes per cell,
     * a frame table and a trigger table. Every cell draws tile 0 of /d/0.dat (the border tile 1); no
     * tile sets and no objects of its own, one trigger (id 1001) at tile (10,3).
     */
    byte[] buildMap() {
        int cells = MAP_COLS * MAP_ROWS * 4;
        int frameTbl = 20 + cells;
        int triggerTbl = frameTbl + 2 * 3;
        byte[] d = new byte[triggerTbl + 4];
        d[2] = 0; // no tile sets
        d[4] = (byte) (frameTbl & 255);
        d[5] = (byte) (frameTbl >> 8);
        d[6] = 2; // two frame-table entries
        d[8] = (byte) (frameTbl & 255);
        d[9] = (byte) (frameTbl >> 8);
        d[10] = 0; // no objects
        d[14] = 1; // one trigger
        d[16] = (byte) (triggerTbl & 255);
        d[17] = (byte) (triggerTbl >> 8);
        d[18] = MAP_COLS;
        d[19] = MAP_ROWS;
        for (int y = 0; y < MAP_ROWS; y++) {
            for (int x = 0; x < MAP_COLS; x++) {
                int c = 20 + (y * MAP_COLS + x) * 4;
                boolean border = x == 0 || y == 0 || x == MAP_COLS - 1 || y == MAP_ROWS - 1;
                d[c] = 15;                      // no tile set: draw a frame-table tile
                d[c + 1] = (byte) (border ? 1 : 0); // frame-table entry
                d[c + 2] = (byte) 255;          // no overlay
                d[c + 3] = 0;
            }
        }
        // frame table: count, tile index (16 bit)
        d[frameTbl] = 0;
        d[frameTbl + 1] = 0;
        d[frameTbl + 2] = 0;
        d[frameTbl + 3] = 0;
        d[frameTbl + 4] = 1;
        d[frameTbl + 5] = 0;
        // trigger: tile x, tile y, id (16 bit)
        d[triggerTbl] = 10;
        d[triggerTbl + 1] = 3;
        d[triggerTbl + 2] = (byte) (1001 & 255);
        d[triggerTbl + 3] = (byte) (1001 >> 8);
        return d;
    }

    /** Answers "cache <key>" (the client asks once for what is not in its cache). */
    void cache(Session s, String key, Reply r) {
        if (key.equals("c7") || key.equals("f1") || key.startsWith("c") && CHANNELS.indexOf("," + key) > 0) {
            // c0 (综合) shows every channel: speaking there goes to 世界 (c1), as the menu's 频道发言 (c7) does
            String chnl = key.equals("c7") || key.equals("c0") ? "c1" : key;
            r.text("<input(box)(x:chat " + chnl + " )>请输入发言内容：");
        } else if (key.equals("xy_flist")) {
            StringBuilder sb = new StringBuilder("<menu>在线玩家");
            for (Session o : sessions.values()) {
                if (o != s && o.name != null) {
                    // a prompt whose text goes out as "chatfb 1 <name> <text>" (the inbox's <imMsg> replies need an open conversation)
                    sb.append("|[\u001b<input(box)(x:chatfb 1 ").append(o.name).append(" )>对").append(o.name).append("说：]").append(o.name);
                }
            }
            r.text(sb.length() == "<menu>在线玩家".length() ? "<pmg>现在没有其他玩家在线" : sb.toString());
        } else if (key.equals("3")) {
            // the map's key 3: the players in the game with their gold, as a grid menu; a row asks for that player's status
            StringBuilder rows = new StringBuilder("|名字|金币");
            int count = 1;
            for (Session o : sessions.values()) {
                if (o.name != null) {
                    rows.append("/|[").append(o.name).append(']').append(o.name).append('|').append(o.account.gold);
                    count++;
                }
            }
            // title, then rows split by "/", each "|cell|cell"; a cell may start with [its command]
            r.text("<table(cells:" + count + "*2)(x:chatfb 2 )(noFirst)>在线玩家" + rows);
        } else if (key.equals("0") || key.equals("1")) {
            r.text("<menu>游戏菜单|[\u001b<imshow]私聊信箱|[\u001cc7]频道发言|[\u001cxy_flist]在线玩家|[\u001b<photo>]拍照上传|[\u001b<quit>]退出游戏");
        } else {
            r.text("<pmg>这个按键没有功能(" + key + ")");
        }
    }

    void chat(Session s, String arg, Reply r) {
        int sp = arg.indexOf(' ');
        String chnl = sp < 0 ? arg : arg.substring(0, sp);
        String text = sp < 0 ? "" : arg.substring(sp + 1).trim();
        if (text.length() == 0) {
            r.text("<pmg>发言内容不能为空");
            return;
        }
        String line = "<gmes(chnl:" + chnl + ")(name:" + s.name + ")>" + s.name + "：" + text;
        for (Session o : sessions.values()) {
            if (o != s && o.name != null) {
                o.outbox.add(line);
            }
        }
        r.text(line);
    }

    /** "im <name> say <text>" (and the other MessageInbox requests "imAcc <name> info|photo|fnd"). */
    void im(Session s, String arg, Reply r) {
        if (arg.startsWith("im ")) {
            int say = arg.indexOf(" say ");
            if (say < 0) {
                r.text("<pmg>格式不对");
                return;
            }
            sendIm(s, arg.substring(3, say).trim(), arg.substring(say + 5), r);
        } else if (arg.startsWith("imAcc ")) {
            String[] p = arg.substring(6).split(" ");
            Account a = byCharName.get(p[0]);
            if (a == null) {
                r.text("<pmg>没有这个玩家");
            } else if (p.length > 1 && p[1].equals("fnd")) {
                r.text("<pmg>已将" + p[0] + "加为好友");
            } else {
                r.text("<pmg>" + p[0] + "：" + (online(p[0]) != null ? "在线" : "离线"));
            }
        } else {
            r.text("<pmg>暂时无法执行：" + arg);
        }
    }

    void sendIm(Session s, String to, String text, Reply r) {
        Account a = byCharName.get(to);
        if (a == null) {
            r.text("<pmg>没有这个玩家：" + to);
            return;
        }
        String[] m = {String.valueOf(nextImId++), s.name, "玩家", s.name, text};
        Session target = online(to);
        if (target != null) {
            target.outbox.add(imLine(m));
        } else {
            a.offline.add(m);
        }
        r.text("<pmg>消息已发给" + to);
    }

    /** MessageInbox.receiveMessage: (im:id \u001d from \u001d label \u001d info) then the text. */
    static String imLine(String[] m) {
        return "<imold(im:" + m[0] + "\u001d" + m[1] + "\u001d" + m[2] + "\u001d" + m[3] + ")>" + m[4];
    }

    Session online(String name) {
        for (Session o : sessions.values()) {
            if (name.equals(o.name)) {
                return o;
            }
        }
        return null;
    }

    /** ChannelScreen2 menu: chatfb 1 name text (private talk), 2 name (info), 3 name (friend), 4 name (block). */
    void chatfb(Session s, String arg, Reply r) {
        String[] p = arg.split(" ", 3);
        String name = p.length > 1 ? p[1] : "";
        if (p[0].equals("1")) {
            sendIm(s, name, p.length > 2 ? p[2] : "", r);
        } else if (byCharName.get(name) == null) {
            r.text("<pmg>没有这个玩家：" + name);
        } else if (p[0].equals("2")) {
            r.text("<pmg>" + name + "：" + (online(name) != null ? "在线" : "离线"));
        } else if (p[0].equals("3")) {
            r.text("<pmg>已将" + name + "加为好友");
        } else {
            r.text("<pmg>已屏蔽" + name);
        }
    }

    void npc(Session s, String id, Reply r) {
        r.text("<r>cnt");
        if (id.equals(String.valueOf(NPC_SELL))) {
            StringBuilder sb = new StringBuilder("<sell(c:[ a]全部|[ n]数量|[ x]不卖|[ o]确定)(h:出售)>你要出售什么？");
            for (Map.Entry<Integer, Integer> e : s.account.goods.entrySet()) {
                sb.append("|[").append(e.getKey()).append(']').append(goodsName(e.getKey())).append(' ').append(e.getValue());
            }
            r.text(sb.toString());
        } else if (id.equals(String.valueOf(NPC_LUCKY))) {
            String[] prizes = {"药草", "木材", "金币10", "金币50", "铁矿"};
            s.lastLucky = prizes[random.nextInt(prizes.length)];
            // LuckyScreen rolls the rows up and stops with the last but one in the middle band
            StringBuilder sb = new StringBuilder("<lucky(tou:5)>幸运转盘");
            for (int i = 0; i < 2; i++) {
                for (String p : prizes) {
                    sb.append('|').append(p);
                }
            }
            sb.append('|').append(s.lastLucky).append('|').append(prizes[0]);
            r.text(sb.toString());
        } else if (id.equals(String.valueOf(NPC_COVER))) {
            r.text("<card(c:[]下页|[]返回)>{M1\u001d名字:" + s.name + "\u001d等级:1\u001d金币:" + s.account.gold + "}属性+M1");
        } else if (id.equals(String.valueOf(NPC_BATTLE))) {
            startBattle(s, r);
        } else {
            r.text("<pmg>他不理你。");
        }
    }

    static final String[] GOODS = {"药草", "木材", "铁矿"}; // goods ids 101, 102, 103

    String goodsName(int id) {
        return id > 100 && id <= 100 + GOODS.length ? GOODS[id - 101] : "物品" + id;
    }

    /** The lucky draw's prize: 金币N to the account's gold, a goods' name one more of those goods. */
    void givePrize(Account a, String prize) {
        if (prize.startsWith("金币")) {
            a.gold += Integer.parseInt(prize.substring(2));
            return;
        }
        for (int i = 0; i < GOODS.length; i++) {
            if (GOODS[i].equals(prize)) {
                Integer have = a.goods.get(101 + i);
                a.goods.put(101 + i, have == null ? 1 : have + 1);
            }
        }
    }

    /** "sell id,count;id,count" (count -1 = all), from SellMenu. */
    void sell(Session s, String arg, Reply r) {
        StringBuilder sold = new StringBuilder();
        int earned = 0;
        for (String part : arg.split(";")) {
            String[] ic = part.split(",");
            if (ic.length != 2) {
                continue;
            }
            int id, count;
            try {
                id = Integer.parseInt(ic[0].trim());
                count = Integer.parseInt(ic[1].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            Integer have = s.account.goods.get(id);
            if (have == null || count == 0 || count > have) {
                r.text("<pmg>" + goodsName(id) + "的数量不对");
                return;
            }
            if (count < 0) {
                count = have;
            }
            if (count == have) {
                s.account.goods.remove(id);
            } else {
                s.account.goods.put(id, have - count);
            }
            earned += count * 5;
            sold.append(goodsName(id)).append(count).append("个 ");
        }
        if (earned == 0) {
            r.text("<pmg>你什么也没有卖");
            return;
        }
        s.account.gold += earned;
        r.text("<pmg>你卖出了" + sold.toString().trim() + "，得到" + earned + "金币。");
    }

    // ---------------------------------------------------------------- battle

    void startBattle(Session s, Reply r) {
        s.monsterHp = 30;
        s.battle = true;
        r.text("<r>combat " + s.playerId);
        r.text("<r>person 0,1,," + s.name + ",1," + sprite(s.sex) + "," + s.playerId + "," + s.hp + ",100,0,16,13");
        r.text("<r>person 1,0,,野猪,1,1," + MONSTER_UNIT + "," + s.monsterHp + ",30,0,5,13");
        nextRound(s, r); // with auto battle still on from the last battle, the server plays the first round too
        r.text("<r>cnt");
    }

    /** The next round: played for the player while auto battle is on, else the player's action is asked for. */
    void nextRound(Session s, Reply r) {
        if (s.auto) {
            round(s, true, r);
        } else {
            r.text("<r>fight");
            s.choosing = true;
            s.asked = System.currentTimeMillis();
        }
    }

    void battle(Session s, String line, Reply r) {
        if (!s.battle) {
            r.text("<r>cnt");
            return;
        }
        if (line.equals("f9")) {
            s.auto = !s.auto;
            r.text("<r>auto " + (s.auto ? 1 : 0)); // the client shows "开始自动战斗" or "自动战斗已经关闭"
            if (s.auto && s.choosing) {
                s.choosing = false;
                round(s, true, r); // the round the server waits for is played for the player, as at "eft"
            }
            return;
        }
        s.choosing = false;
        if (line.startsWith("eft")) {
            if (s.monsterHp <= 0 || s.escaped) {
                s.battle = false;
                s.escaped = false;
                r.text("<r>walk " + s.playerId);
                mapPackets(s, r);
            } else {
                nextRound(s, r);
            }
            return;
        }
        if (line.equals("escape")) {
            s.escaped = true;
            r.text("<r>act7,0,你逃跑了,20");
            r.text("<r>endfight");
            r.text("<r>act9,2");
            return;
        }
        round(s, line.startsWith("attack "), r);
    }

    /** One round: the player hits (or defends), the boar hits back, then the round ends (type 9 -> "eft"). */
    void round(Session s, boolean attack, Reply r) {
        if (attack) {
            int dmg = 8 + random.nextInt(8);
            s.monsterHp = Math.max(0, s.monsterHp - dmg);
            r.text("<r>act1,0," + s.playerId + "," + MONSTER_UNIT);
            r.text("<r>act0,2," + MONSTER_UNIT + ",-" + dmg);
            r.text("<r>lm " + MONSTER_UNIT + "," + s.monsterHp + ",30");
        }
        if (s.monsterHp <= 0) {
            r.text("<r>act4,3," + MONSTER_UNIT);
            r.text("<r>act7,4,你赢了,20");
            r.text("<r>endfight");
        } else {
            int dmg = attack ? 3 + random.nextInt(5) : 1;
            s.hp = Math.max(1, s.hp - dmg);
            r.text("<r>act1,3," + MONSTER_UNIT + "," + s.playerId);
            r.text("<r>act0,5," + s.playerId + ",-" + dmg);
            r.text("<r>lm " + s.playerId + "," + s.hp + ",100");
        }
        r.text("<r>act9,7");
    }

    // ---------------------------------------------------------------- photo

    /**
     * PhotoUploadScreen's POST: the bytes are chained by GameCanvas.decodeBytes (b[k] ^= b[k-1], the first
     * with the length's low byte); plain: user 0x1D password 0x1A name 0x00 len-low len-high png.
     */
    byte[] receivePhoto(byte[] body) {
        byte[] p = body.clone();
        for (int k = p.length - 1; k > 0; k--) {
            p[k] = (byte) (p[k] ^ p[k - 1]);
        }
        if (p.length > 0) {
            p[0] = (byte) (p[0] ^ (p.length & 255));
        }
        int a = indexOf(p, (byte) 29, 0);
        int b = indexOf(p, (byte) 26, a + 1);
        int c = indexOf(p, (byte) 0, b + 1);
        if (a < 0 || b < 0 || c < 0 || c + 3 > p.length) {
            return null;
        }
        String usr = new String(p, 0, a, StandardCharsets.UTF_8);
        String pwd = new String(p, a + 1, b - a - 1, StandardCharsets.UTF_8);
        String name = new String(p, b + 1, c - b - 1, StandardCharsets.UTF_8);
        int len = (p[c + 1] & 255) + ((p[c + 2] & 255) << 8);
        Account acc = accounts.get(usr);
        if (acc == null || !acc.pwd.equals(pwd) || c + 3 + len > p.length) {
            return null;
        }
        byte[] image = new byte[len];
        System.arraycopy(p, c + 3, image, 0, len);
        photos.add(new Photo(usr, name, image));
        return "ok".getBytes(StandardCharsets.UTF_8);
    }

    static int indexOf(byte[] b, byte v, int from) {
        if (from < 0) {
            return -1;
        }
        for (int i = from; i < b.length; i++) {
            if (b[i] == v) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- data

    /** A reply body: text lines, binary packets and map files (see protocol-net.md). */
    static final class Reply {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void text(String line) {
            byte[] b = line.getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
            out.write('\n');
        }

        /** 0x00 'P' then the packet: 2-byte length (id + body), id, body. */
        void packet(int id, byte[] body) {
            int len = body.length + 1;
            out.write(0);
            out.write('P');
            out.write(len >> 8);
            out.write(len & 255);
            out.write(id);
            out.write(body, 0, body.length);
        }

        /** 0x00 'M' name '\n' 4-byte length, data. */
        void map(String name, byte[] data) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            out.write(0);
            out.write('M');
            out.write(n, 0, n.length);
            out.write('\n');
            out.write(data.length >>> 24);
            out.write((data.length >> 16) & 255);
            out.write((data.length >> 8) & 255);
            out.write(data.length & 255);
            out.write(data, 0, data.length);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    static final class Account {
        final String usr;
        final String pwd;
        final int sex;
        final String[] chars = new String[3];
        final int[] charSex = new int[3];
        final List<String[]> offline = new ArrayList<String[]>();
        final Map<Integer, Integer> goods = new LinkedHashMap<Integer, Integer>();
        int gold;

        Account(String usr, String pwd, int sex) {
            this.usr = usr;
            this.pwd = pwd;
            this.sex = sex;
            goods.put(101, 5);
            goods.put(102, 3);
        }
    }

    static final class Session {
        final long sid;
        final Account account;
        final List<String> outbox = new ArrayList<String>();
        String name;
        int sex;
        int playerId;
        String cachedMaps = "";
        String channelSwitches;
        String lastLucky = "";
        boolean battle;
        boolean auto;
        boolean choosing; // a "fight" was sent: the server waits for the player's action
        long asked; // when that "fight" was sent
        boolean escaped;
        int hp = 100;
        int monsterHp;

        Session(long sid, Account account) {
            this.sid = sid;
            this.account = account;
        }
    }

    /** A photo received from PhotoUploadScreen. */
    public static final class Photo {
        public final String usr;
        public final String name;
        public final byte[] png;

        Photo(String usr, String name, byte[] png) {
            this.usr = usr;
            this.name = name;
            this.png = png;
        }
    }
}
