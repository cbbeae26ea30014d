package unnamed;

import java.util.Vector;

/** Playing G10 from its start, as a person would with the keys, for the G10 tests. */
final class G10Play {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static int names;

    final Phone p;

    G10Play() throws Exception {
        p = Phone.boot();
    }

    /** Starts G10 afresh from the launcher and waits for its login screen. */
    void start() throws Exception {
        p.launch("G10");
        p.waitFor("the login screen", () -> p.type("LoginScreen9").isInstance(screen())
                && ((Number) p.get("MainCanvas5.frameCount")).intValue() > 2);
    }

    Object screen() throws Exception {
        return p.get("MainCanvas5.screen");
    }

    Vector<?> windows() throws Exception {
        return (Vector<?>) Phone.field(p.get("MainCanvas5.world"), "dialogs");
    }

    Object topWindow() throws Exception {
        Vector<?> w = windows();
        return w.isEmpty() ? null : w.lastElement();
    }

    /** The text of the top window when it is a menu or page (MenuView2), else "". */
    String pageText() throws Exception {
        Object top = topWindow();
        StringBuffer text = new StringBuffer();
        if (p.type("MenuView2").isInstance(top)) {
            for (Object item : (Vector<?>) Phone.field(top, "items")) {
                text.append(Phone.field(item, "code")).append('\n');
            }
        }
        return text.toString();
    }

    static int num(Object owner, String field) throws Exception {
        return ((Number) Phone.field(owner, field)).intValue();
    }

    /** The loading screen (the canvas's transition) hides the screen below it. */
    boolean loading() throws Exception {
        return (Boolean) Phone.field(Phone.field(p.get("MainCanvas5.instance"), "toast"), "active");
    }

    int loginMode() throws Exception {
        return ((Number) p.get("LoginScreen9.state")).intValue();
    }

    boolean idle() throws Exception {
        return p.get("MainCanvas5.messageTimer").equals(-1);
    }

    String setting(String key) throws Exception {
        Object settings = p.get("MainCanvas5.settings");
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

    String firstCharacter() throws Exception {
        return ((String[]) Phone.field(java.lang.reflect.Array.get(Phone.field(screen(), "slots"), 0), "nameLines"))[0];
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
        p.waitFor("the map", () -> p.type("MapScene6").isInstance(screen()) && idle()
                && ((Vector<?>) p.get("MainCanvas5.messageQueue")).isEmpty());
    }

    /** Taps the middle of this map tile where MapScene6 draws it. */
    void tapTile(int tileX, int tileY) throws Exception {
        Object map = screen();
        p.tap(tileX * 16 + num(map, "offsetX") - num(map, "cameraX") + 8, tileY * 16 + num(map, "offsetY") - num(map, "cameraY") + 8);
    }
}
