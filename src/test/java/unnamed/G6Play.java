package unnamed;

import java.util.Vector;

/** Playing G6 from its start, as a person would with the keys, for the G6 tests. */
final class G6Play {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static int names;

    final Phone p;

    G6Play() throws Exception {
        p = Phone.boot();
    }

    /** Starts G6 afresh from the launcher and waits for its login screen. */
    void start() throws Exception {
        p.launch("G6");
        p.waitFor("the login screen", () -> p.type("LoginScreen5").isInstance(screen())
                && ((Number) p.get("MainCanvas2.tick")).intValue() > 2);
    }

    Object screen() throws Exception {
        return p.get("MainCanvas2.currentScreen");
    }

    Vector<?> windows() throws Exception {
        return (Vector<?>) Phone.field(p.get("MainCanvas2.gameLogic"), "popups");
    }

    Object topWindow() throws Exception {
        Vector<?> w = windows();
        return w.isEmpty() ? null : w.lastElement();
    }

    /** The text of the top window when it is a menu or page (MenuList3), else "". */
    String pageText() throws Exception {
        Object top = topWindow();
        StringBuffer text = new StringBuffer();
        if (p.type("MenuList3").isInstance(top)) {
            for (Object item : (Vector<?>) Phone.field(top, "items")) {
                text.append(Phone.field(item, "command")).append('\n');
            }
        }
        return text.toString();
    }

    static int num(Object owner, String field) throws Exception {
        return ((Number) Phone.field(owner, field)).intValue();
    }

    /** Taps the middle of this map tile where MapScene7 draws it. */
    void tapTile(int tileX, int tileY) throws Exception {
        Object map = screen();
        p.tap(tileX * 16 + num(map, "offsetX") - num(map, "viewX") + 8, tileY * 16 + num(map, "offsetY") - num(map, "viewY") + 8);
    }

    /** The loading screen (the canvas's transition) hides the screen below it. */
    boolean loading() throws Exception {
        return (Boolean) Phone.field(Phone.field(p.get("MainCanvas2.instance"), "popup"), "active");
    }

    int loginMode() throws Exception {
        return ((Number) p.get("LoginScreen5.mode")).intValue();
    }

    boolean idle() throws Exception {
        return p.get("MainCanvas2.messageTimer").equals(-1);
    }

    String setting(String key) throws Exception {
        Object settings = p.get("MainCanvas2.settings");
        return (String) settings.getClass().getMethod("get", String.class, int.class).invoke(settings, key, 0);
    }

    /** The name on the login screen's character slot. */
    String slotName(int slot) throws Exception {
        Object item = java.lang.reflect.Array.get(Phone.field(screen(), "items"), slot);
        return item == null ? null : ((String[]) Phone.field(item, "nameLines"))[0];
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
            p.waitFor("the character list", () -> loginMode() == 80 && idle());
        }
        if ("".equals(slotName(0))) {
            createCharacter("侠客" + (++names));
            p.waitFor("the character", () -> loginMode() == 80 && idle());
        }
        p.key(FIRE);
        p.waitFor("the character menu", () -> windows().size() == 1);
        p.key(LEFT_SOFT);
        p.waitFor("the map", () -> p.type("MapScene7").isInstance(screen()) && idle()
                && ((Vector<?>) p.get("MainCanvas2.messageQueue")).isEmpty());
    }
}
