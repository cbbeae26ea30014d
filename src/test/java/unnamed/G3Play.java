package unnamed;

import java.util.Vector;

/** Playing G3 from its start, as a person would with the keys, for the G3 tests. */
final class G3Play {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static int names;

    final Phone p;

    G3Play() throws Exception {
        p = Phone.boot();
    }

    /** Starts G3 afresh from the launcher and waits for its login screen. */
    void start() throws Exception {
        p.launch("G3");
        p.waitFor("the login screen", () -> p.type("LoginScreen2").isInstance(screen())
                && ((Number) p.get("MainCanvas.tick")).intValue() > 2);
    }

    Object screen() throws Exception {
        return p.get("MainCanvas.currentScreen");
    }

    Object controller() throws Exception {
        return p.get("MainCanvas.inputScreen");
    }

    Vector<?> windows() throws Exception {
        return (Vector<?>) Phone.field(controller(), "entries");
    }

    Object topWindow() throws Exception {
        Vector<?> w = windows();
        return w.isEmpty() ? null : w.lastElement();
    }

    /** A MenuItem's shown text, without its colour codes (ESC + code) and tabs. */
    static String text(Object item) throws Exception {
        return ((String) Phone.field(item, "spec")).replaceAll("\u001b.|\t", "");
    }

    /** The text of the top window when it is a menu or page (MenuList), else "". */
    String pageText() throws Exception {
        Object top = topWindow();
        StringBuffer text = new StringBuffer();
        if (p.type("MenuList").isInstance(top)) {
            for (Object item : (Vector<?>) Phone.field(top, "items")) {
                text.append(text(item)).append('\n');
            }
        }
        return text.toString();
    }

    static int num(Object owner, String field) throws Exception {
        return ((Number) Phone.field(owner, field)).intValue();
    }

    /** The loading screen (the canvas's transition) hides the screen below it. */
    boolean loading() throws Exception {
        return (Boolean) Phone.field(Phone.field(p.get("MainCanvas.instance"), "overlay"), "active");
    }

    /** Nothing is awaited: the wait bar is off and no message is left. */
    boolean idle() throws Exception {
        return p.get("MainCanvas.hintTimer").equals(-1) && ((Vector<?>) p.get("MainCanvas.outputLines")).isEmpty();
    }

    int loginMode() throws Exception {
        return ((Number) p.get("LoginScreen2.mode")).intValue();
    }

    String setting(String key) throws Exception {
        Object settings = p.get("MainCanvas.settings");
        return (String) settings.getClass().getMethod("get", String.class, int.class).invoke(settings, key, 0);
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

    /** Taps the middle of this map tile where MapScene3 draws it. */
    void tapTile(int tileX, int tileY) throws Exception {
        Object map = screen();
        p.tap(tileX * 16 + num(map, "offsetX") - num(map, "scrollX") + 8, tileY * 16 + num(map, "offsetY") - num(map, "scrollY") + 8);
    }

    /** The map's actor with this id (the player, an NPC), or null. */
    Object actor(int id) throws Exception {
        for (Object a : (Vector<?>) Phone.field(screen(), "npcs")) {
            if (num(a, "id") == id) {
                return a;
            }
        }
        return null;
    }

    /** The server's session of the logged-in user. */
    Object session() throws Exception {
        String usr = setting("usr");
        for (Object s : ((java.util.Map<?, ?>) Phone.field(Phone.server.game(3), "sessions")).values()) {
            if (usr.equals(Phone.field(Phone.field(s, "account"), "usr"))) {
                return s;
            }
        }
        throw new AssertionError("no session of " + usr);
    }

    String firstCharacter() throws Exception {
        Object first = java.lang.reflect.Array.get(Phone.field(screen(), "actors"), 0);
        return ((String[]) Phone.field(first, "labelImages"))[0];
    }

    /** Logs in (making an account and a character the first time) and waits for the map. */
    void enterMap() throws Exception {
        start();
        quickEntry();
        if (loginMode() == 100) {
            p.key(FIRE);
            p.waitFor("the character list", () -> loginMode() == 80 && p.get("MainCanvas.hintTimer").equals(-1));
        }
        if ("".equals(firstCharacter())) {
            createCharacter("游侠" + (++names));
            p.waitFor("the character", () -> loginMode() == 80 && p.get("MainCanvas.hintTimer").equals(-1));
        }
        p.key(FIRE);
        p.waitFor("the character menu", () -> windows().size() == 1);
        p.key(LEFT_SOFT);
        p.waitFor("the map", () -> p.type("MapScene3").isInstance(screen()) && idle());
    }
}
