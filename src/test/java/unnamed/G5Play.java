package unnamed;

import java.util.Map;
import java.util.Vector;

/** Playing G5 from its start, as a person would with the keys, for the G5 tests. */
final class G5Play {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static int names;

    final Phone p;

    G5Play() throws Exception {
        p = Phone.boot();
    }

    /** Starts G5 afresh from the launcher and waits for its login screen. */
    void start() throws Exception {
        p.launch("G5");
        p.waitFor("the login screen", () -> p.type("LoginScreen4").isInstance(screen())
                && ((Number) p.get("GameCanvas3.tick")).intValue() > 2);
    }

    Object screen() throws Exception {
        return p.get("GameCanvas3.currentScreen");
    }

    Object flow() throws Exception {
        return p.get("GameCanvas3.uiLayer");
    }

    Vector<?> windows() throws Exception {
        return (Vector<?>) Phone.field(flow(), "layers");
    }

    Object topWindow() throws Exception {
        Vector<?> w = windows();
        return w.isEmpty() ? null : w.lastElement();
    }

    /** A MenuItem3's shown text, without its colour codes (ESC + code) and tabs. */
    static String text(Object item) throws Exception {
        return ((String) Phone.field(item, "rawText")).replaceAll("\u001b.|\t", "");
    }

    /** The text of the top window when it is a menu or page (MenuList2), else "". */
    String pageText() throws Exception {
        Object top = topWindow();
        StringBuffer text = new StringBuffer();
        if (p.type("MenuList2").isInstance(top)) {
            for (Object item : (Vector<?>) Phone.field(top, "items")) {
                text.append(text(item)).append('\n');
            }
        }
        return text.toString();
    }

    static int num(Object owner, String field) throws Exception {
        return ((Number) Phone.field(owner, field)).intValue();
    }

    /** The player on the map (StoryMap.hero). */
    Object me() throws Exception {
        return p.get("StoryMap.hero");
    }

    /** The map actor (IconFactory) with this id, or null. */
    Object sprite(int id) throws Exception {
        for (Object s : (Vector<?>) Phone.field(screen(), "sprites")) {
            if (num(s, "id") == id) {
                return s;
            }
        }
        return null;
    }

    /** Taps the middle of this map tile where StoryMap draws it. */
    void tapTile(int tileX, int tileY) throws Exception {
        Object map = screen();
        p.tap(tileX * 16 + num(map, "offsetX") - num(map, "cameraX") + 8, tileY * 16 + num(map, "offsetY") - num(map, "cameraY") + 8);
    }

    /** One step on the map with a direction key, waiting until the player stands on the next tile. */
    void step(int key) throws Exception {
        p.key(key);
        p.waitFor("the step", () -> num(me(), "cellX") == num(me(), "targetX") && num(me(), "cellY") == num(me(), "targetY"));
    }

    /** The loading screen (the canvas's SceneTransition) hides the screen below it. */
    boolean loading() throws Exception {
        return (Boolean) Phone.field(Phone.field(p.get("GameCanvas3.instance"), "overlay"), "active");
    }

    int loginMode() throws Exception {
        return ((Number) p.get("LoginScreen4.mode")).intValue();
    }

    String setting(String key) throws Exception {
        Object settings = p.get("GameCanvas3.settings");
        return (String) settings.getClass().getMethod("get", String.class, int.class).invoke(settings, key, 0);
    }

    /** The stand-in server's session of this phone's user. */
    Object session() throws Exception {
        String usr = setting("usr");
        for (Object s : ((Map<?, ?>) Phone.field(Phone.server.game(5), "sessions")).values()) {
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

    /** Logs in (making an account and a character the first time) and waits for the map. */
    void enterMap() throws Exception {
        start();
        quickEntry();
        if (loginMode() == 100) {
            p.key(FIRE);
            p.waitFor("the character list", () -> loginMode() == 80 && p.get("GameCanvas3.messageTimer").equals(-1));
        }
        Object first = java.lang.reflect.Array.get(Phone.field(screen(), "slots"), 0);
        if ("".equals(((String[]) Phone.field(first, "nameLabels"))[0])) {
            createCharacter("侠客" + (++names));
            p.waitFor("the character", () -> loginMode() == 80 && p.get("GameCanvas3.messageTimer").equals(-1));
        }
        p.key(FIRE);
        p.waitFor("the character menu", () -> windows().size() == 1);
        p.key(LEFT_SOFT);
        p.waitFor("the map", () -> p.type("StoryMap").isInstance(screen()) && p.get("GameCanvas3.messageTimer").equals(-1)
                && ((Vector<?>) p.get("GameCanvas3.pendingMessages")).isEmpty() && me() != null);
    }
}
