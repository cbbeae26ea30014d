package unnamed;

import java.util.Vector;

/** Playing G1 from its start, as a person would with the keys, for the G1 tests. */
final class G1Play {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static int names;

    final Phone p;

    G1Play() throws Exception {
        p = Phone.boot();
    }

    /** Starts G1 afresh from the launcher and waits for its login screen. */
    void start() throws Exception {
        p.launch("G1");
        p.waitFor("the login screen", () -> p.type("LoginScreen").isInstance(screen())
                && ((Number) p.get("GameCore2.frameCounter")).intValue() > 2);
    }

    Object screen() throws Exception {
        return p.get("GameCore2.currentScreen");
    }

    Vector<?> windows() throws Exception {
        return (Vector<?>) Phone.field(p.get("GameCore2.sceneController"), "activeMenus");
    }

    Object topWindow() throws Exception {
        Vector<?> w = windows();
        return w.isEmpty() ? null : w.lastElement();
    }

    /** A TextSegment's shown text, without its colour marks (ESC + code) and tabs. */
    static String text(Object segment) throws Exception {
        return ((String) Phone.field(segment, "rawText")).replaceAll("\u001b.|\t", "");
    }

    /** The text of the top window when it is a menu or page (ListMenu2), else "". */
    String pageText() throws Exception {
        Object top = topWindow();
        StringBuffer text = new StringBuffer();
        if (p.type("ListMenu2").isInstance(top)) {
            for (Object item : (Vector<?>) Phone.field(top, "items")) {
                text.append(text(item)).append('\n');
            }
        }
        return text.toString();
    }

    static int num(Object owner, String field) throws Exception {
        return ((Number) Phone.field(owner, field)).intValue();
    }

    /** Taps the middle of this map tile where MapScene draws it. */
    void tapTile(int tileX, int tileY) throws Exception {
        Object map = screen();
        p.tap(tileX * 16 + num(map, "offsetX") - num(map, "scrollX") + 8, tileY * 16 + num(map, "offsetY") - num(map, "scrollY") + 8);
    }

    /** The loading screen (the canvas's transition) hides the screen below it. */
    boolean loading() throws Exception {
        return (Boolean) Phone.field(Phone.field(p.get("GameCore2.instance"), "overlay"), "active");
    }

    boolean idle() throws Exception {
        return p.get("GameCore2.toastTimer").equals(-1);
    }

    int loginMode() throws Exception {
        return ((Number) p.get("LoginScreen.state")).intValue();
    }

    /** A setting as GameCore2 keeps it (read from StringMap's tables: a reflective call made often fails in the emulator's class loader). */
    String setting(String key) throws Exception {
        Object settings = p.get("GameCore2.settings");
        String[] keys = (String[]) Phone.field(settings, "keyTable");
        for (int i = 0; i < num(settings, "count"); i++) {
            if (keys[i].equals(key)) {
                return (String) ((Object[]) Phone.field(settings, "valueTable"))[i];
            }
        }
        return null;
    }

    /** Login menu entry 0 (quick entry): the connection page, then its OK; the saved user logs in, or a new one is made. */
    void quickEntry() throws Exception {
        p.key(FIRE);
        p.waitFor("the connection page", () -> windows().size() == 1);
        p.key(LEFT_SOFT);
        p.waitFor("the sex screen or the character list", () -> loginMode() == 100 || loginMode() == 80);
    }

    /** In the character list: makes a character on the first free slot with this name typed in. */
    void createCharacter(String name) throws Exception {
        p.key(FIRE);
        p.waitFor("the character's sex screen", () -> loginMode() == 60);
        p.key(FIRE);
        p.waitFor("the name prompt", () -> p.current() instanceof javax.microedition.lcdui.TextBox);
        p.enter(name);
        p.command("确定");
    }

    /** The name of the character in slot 0 of the character list ("" when the slot is free). */
    String firstCharacter() throws Exception {
        Object first = java.lang.reflect.Array.get(Phone.field(screen(), "actors"), 0);
        return ((String[]) Phone.field(first, "nameTexts"))[0];
    }

    /** Logs in (making an account and a character the first time) and waits for the map. */
    void enterMap() throws Exception {
        start();
        quickEntry();
        if (loginMode() == 100) {
            p.key(FIRE);
            p.waitFor("the character list", () -> loginMode() == 80 && idle());
        }
        if ("".equals(firstCharacter())) {
            createCharacter("侠客" + (++names));
            p.waitFor("the character", () -> loginMode() == 80 && idle() && !"".equals(firstCharacter()));
        }
        p.key(FIRE);
        p.waitFor("the character menu", () -> windows().size() == 1);
        p.key(LEFT_SOFT);
        p.waitFor("the map", () -> p.type("MapScene").isInstance(screen()) && idle()
                && ((Vector<?>) p.get("GameCore2.messageQueue")).isEmpty());
    }

    /** Steps up next to the NPCs' row and taps the NPC with this id, as a player talks to it. */
    void talkTo(int npcId) throws Exception {
        Object me = p.get("MapScene.player");
        int row = num(me, "cellY");
        p.key(UP);
        p.waitFor("the step", () -> num(me, "cellY") == row - 2 && num(me, "targetY") == row - 2);
        for (Object a : (Vector<?>) Phone.field(screen(), "actors")) {
            if (num(a, "actorType") == npcId) {
                tapTile(num(a, "tileX"), num(a, "tileY"));
                return;
            }
        }
        throw new AssertionError("no NPC " + npcId + " on the map");
    }

    /** This player's session at the server. */
    Object session() throws Exception {
        String usr = setting("usr");
        for (Object s : ((java.util.Map<?, ?>) Phone.field(Phone.server.game(1), "sessions")).values()) {
            if (((String) Phone.field(Phone.field(s, "account"), "usr")).equals(usr)) {
                return s;
            }
        }
        throw new AssertionError("no session of " + usr);
    }
}
