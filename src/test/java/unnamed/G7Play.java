package unnamed;

import java.util.Vector;

/** Playing G7 from its start, as a person would with the keys, for the G7 tests. */
final class G7Play {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static int names;

    final Phone p;

    G7Play() throws Exception {
        p = Phone.boot();
    }

    /** Starts G7 afresh from the launcher and waits for its login screen. */
    void start() throws Exception {
        p.launch("G7");
        p.waitFor("the login screen", () -> p.type("LoginScreen6").isInstance(screen())
                && ((Number) p.get("MainCanvas3.frameCounter")).intValue() > 2);
    }

    /** Presses a key and waits until the game has taken it (it takes one key a frame: a second would replace the first). */
    void key(int code) throws Exception {
        p.key(code);
        p.waitFor("the key taken", () -> ((Number) p.get("MainCanvas3.pendingKey")).intValue() == -1000);
    }

    Object screen() throws Exception {
        return p.get("MainCanvas3.activeScreen");
    }

    Vector<?> windows() throws Exception {
        return (Vector<?>) Phone.field(p.get("MainCanvas3.gameState"), "menus");
    }

    Object topWindow() throws Exception {
        Vector<?> w = windows();
        return w.isEmpty() ? null : w.lastElement();
    }

    /** A ChatMessage's shown text, without its colour codes (ESC + code) and tabs. */
    static String text(Object line) throws Exception {
        return ((String) Phone.field(line, "menuCode")).replaceAll("\u001b.|\t", "");
    }

    /** The text of the top window when it is a menu or page (MenuView), else "". */
    String pageText() throws Exception {
        Object top = topWindow();
        StringBuffer text = new StringBuffer();
        if (p.type("MenuView").isInstance(top)) {
            for (Object item : (Vector<?>) Phone.field(top, "items")) {
                text.append(text(item)).append('\n');
            }
        }
        return text.toString();
    }

    static int num(Object owner, String field) throws Exception {
        return ((Number) Phone.field(owner, field)).intValue();
    }

    /** Taps the middle of this map tile where MapView draws it. */
    void tapTile(int tileX, int tileY) throws Exception {
        Object map = screen();
        p.tap(tileX * 16 + num(map, "offsetX") - num(map, "cameraX") + 8, tileY * 16 + num(map, "offsetY") - num(map, "cameraY") + 8);
    }

    /** The loading screen (the canvas's transition) hides the screen below it. */
    boolean loading() throws Exception {
        return (Boolean) Phone.field(Phone.field(p.get("MainCanvas3.instance"), "menu"), "active");
    }

    boolean idle() throws Exception {
        return p.get("MainCanvas3.messageTimer").equals(-1);
    }

    int loginMode() throws Exception {
        return ((Number) p.get("LoginScreen6.mode")).intValue();
    }

    String setting(String key) throws Exception {
        return (String) stored(p.get("MainCanvas3.settings"), key);
    }

    /**
     * The value a KeyValueStore3 keeps under this key, read from its tables: a method of the game's classes
     * called by reflection more than 15 times would make the JVM generate an accessor that the MIDlet's
     * class loader cannot load (the same limit allows 15 starts of G7 in one test JVM).
     */
    static Object stored(Object store, String key) throws Exception {
        String[] keys = (String[]) Phone.field(store, "keyTable");
        for (int i = 0; i < num(store, "count"); i++) {
            if (key.equals(keys[i])) {
                return ((Object[]) Phone.field(store, "valueTable"))[i];
            }
        }
        return null;
    }

    /** The name shown for the character in the login screen's first slot. */
    String firstSlot() throws Exception {
        Object slot = java.lang.reflect.Array.get(Phone.field(screen(), "slots"), 0);
        return slot == null ? null : ((String[]) Phone.field(slot, "names"))[0];
    }

    /** Login menu entry 0: the connection page, then its OK; the saved user logs in, or a new one is made. */
    void quickEntry() throws Exception {
        key(FIRE);
        p.waitFor("the connection page", () -> windows().size() == 1);
        key(LEFT_SOFT);
        p.waitFor("the sex screen or the character list", () -> loginMode() == 100 || loginMode() == 80);
    }

    /** In the character list: makes a character on the first free slot with this name typed in. */
    void createCharacter(String name) throws Exception {
        key(FIRE);
        p.waitFor("the character's sex screen", () -> loginMode() == 60);
        key(FIRE);
        p.waitFor("the name prompt", () -> p.current() instanceof javax.microedition.lcdui.TextBox);
        p.enter(name);
        p.command("确定");
    }

    /** Logs in (making an account and a character the first time) and waits for the map. */
    void enterMap() throws Exception {
        start();
        quickEntry();
        if (loginMode() == 100) {
            key(FIRE);
            p.waitFor("the character list", () -> loginMode() == 80 && idle());
        }
        if ("".equals(firstSlot())) {
            createCharacter("侠客" + (++names));
            p.waitFor("the character", () -> loginMode() == 80 && idle() && !"".equals(firstSlot()));
        }
        key(FIRE);
        p.waitFor("the character menu", () -> windows().size() == 1);
        key(LEFT_SOFT);
        p.waitFor("the map", () -> p.type("MapView").isInstance(screen()) && idle()
                && ((Vector<?>) p.get("MainCanvas3.messageQueue")).isEmpty() && p.get("MapView.player") != null);
    }
}
