package unnamed;

import java.util.Vector;

/** Playing G9 from its start, as a person would with the keys, for the G9 tests. */
final class G9Play {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static int names;

    final Phone p;

    G9Play() throws Exception {
        p = Phone.boot();
    }

    /** Starts G9 afresh from the launcher and waits for its login screen. */
    void start() throws Exception {
        p.launch("G9");
        p.waitFor("the login screen", () -> p.type("LoginScreen8").isInstance(screen())
                && ((Number) p.get("MainCanvas4.frameCounter")).intValue() > 2);
    }

    Object screen() throws Exception {
        return p.get("MainCanvas4.currentScene");
    }

    Object controller() throws Exception {
        return p.get("MainCanvas4.controller");
    }

    Vector<?> windows() throws Exception {
        return (Vector<?>) Phone.field(controller(), "menuStack");
    }

    Object topWindow() throws Exception {
        Vector<?> w = windows();
        return w.isEmpty() ? null : w.lastElement();
    }

    /** A text line (ListItem9) as drawn: without its colour marks and tabs. */
    static String text(Object line) throws Exception {
        return ((String) Phone.field(line, "label")).replaceAll("\u001b.|\t", "");
    }

    /** The text of the top window when it is a menu or page (MenuList5), else "". */
    String pageText() throws Exception {
        Object top = topWindow();
        StringBuffer text = new StringBuffer();
        if (p.type("MenuList5").isInstance(top)) {
            for (Object item : (Vector<?>) Phone.field(top, "items")) {
                text.append(text(item)).append('\n');
            }
        }
        return text.toString();
    }

    static int num(Object owner, String field) throws Exception {
        return ((Number) Phone.field(owner, field)).intValue();
    }

    /** The map actor with this id. */
    Object actor(int id) throws Exception {
        for (Object a : (Vector<?>) Phone.field(screen(), "entities")) {
            if (num(a, "npcId") == id) {
                return a;
            }
        }
        return null;
    }

    /** Taps the middle of this map tile where MapView2 draws it. */
    void tapTile(int tileX, int tileY) throws Exception {
        Object map = screen();
        p.tap(tileX * 16 + num(map, "offsetX") - num(map, "cameraX") + 8, tileY * 16 + num(map, "offsetY") - num(map, "cameraY") + 8);
    }

    /** The loading screen (the canvas's transition) hides the screen below it. */
    boolean loading() throws Exception {
        return (Boolean) Phone.field(Phone.field(p.get("MainCanvas4.instance"), "overlay"), "active");
    }

    int loginMode() throws Exception {
        return ((Number) p.get("LoginScreen8.state")).intValue();
    }

    String setting(String key) throws Exception {
        Object settings = p.get("MainCanvas4.settings");
        return (String) settings.getClass().getMethod("get", String.class, int.class).invoke(settings, key, 0);
    }

    /** The server's session of the saved user. */
    Object session() throws Exception {
        String usr = setting("usr");
        for (Object s : ((java.util.Map<?, ?>) Phone.field(Phone.server.game(9), "sessions")).values()) {
            if (usr.equals(Phone.field(Phone.field(s, "account"), "usr"))) {
                return s;
            }
        }
        throw new AssertionError("no session of " + usr);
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

    /** The name shown for the first character slot of the list. */
    String firstCharacter() throws Exception {
        return ((String[]) Phone.field(java.lang.reflect.Array.get(Phone.field(screen(), "slots"), 0), "bubbles"))[0];
    }

    /** Logs in (making an account and a character the first time) and waits for the map. */
    void enterMap() throws Exception {
        start();
        quickEntry();
        if (loginMode() == 100) {
            p.key(FIRE);
            p.waitFor("the character list", () -> loginMode() == 80 && p.get("MainCanvas4.messageTimer").equals(-1));
        }
        if ("".equals(firstCharacter())) {
            createCharacter("游侠" + (++names));
            p.waitFor("the character", () -> loginMode() == 80 && p.get("MainCanvas4.messageTimer").equals(-1));
        }
        p.key(FIRE);
        p.waitFor("the character menu", () -> windows().size() == 1);
        p.key(LEFT_SOFT);
        p.waitFor("the map", () -> p.type("MapView2").isInstance(screen()) && p.get("MainCanvas4.messageTimer").equals(-1)
                && ((Vector<?>) p.get("MainCanvas4.messageQueue")).isEmpty() && p.get("MapView2.player") != null);
    }
}
