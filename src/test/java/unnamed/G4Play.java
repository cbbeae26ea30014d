package unnamed;

import java.util.Vector;

/** Playing G4 from its start, as a person would with the keys, for the G4 tests. */
final class G4Play {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static int names;

    final Phone p;

    G4Play() throws Exception {
        p = Phone.boot();
    }

    /** Starts G4 afresh from the launcher and waits for its login screen. */
    void start() throws Exception {
        p.launch("G4");
        p.waitFor("the login screen", () -> p.type("LoginScreen3").isInstance(screen())
                && ((Number) p.get("GameCanvas2.tick")).intValue() > 2);
    }

    Object screen() throws Exception {
        return p.get("GameCanvas2.activeScreen");
    }

    Object controller() throws Exception {
        return p.get("GameCanvas2.touchController");
    }

    Vector<?> windows() throws Exception {
        return (Vector<?>) Phone.field(controller(), "menuStack");
    }

    Object topWindow() throws Exception {
        Vector<?> w = windows();
        return w.isEmpty() ? null : w.lastElement();
    }

    /** The text of the top window when it is a menu or page (MenuPanel2), else "". */
    String pageText() throws Exception {
        Object top = topWindow();
        StringBuffer text = new StringBuffer();
        if (p.type("MenuPanel2").isInstance(top)) {
            for (Object item : (Vector<?>) Phone.field(top, "items")) {
                text.append(Phone.field(item, "actionSpec")).append('\n');
            }
        }
        return text.toString();
    }

    static int num(Object owner, String field) throws Exception {
        return ((Number) Phone.field(owner, field)).intValue();
    }

    /** Taps the middle of this map tile where MapScene4 draws it. */
    void tapTile(int tileX, int tileY) throws Exception {
        Object map = screen();
        p.tap(tileX * 16 + num(map, "offX") - num(map, "camX") + 8, tileY * 16 + num(map, "offY") - num(map, "camY") + 8);
    }

    /** The map's character with this id (the player or an NPC). */
    Object npc(int id) throws Exception {
        for (Object c : (Vector<?>) Phone.field(screen(), "npcs")) {
            if (num(c, "id") == id) {
                return c;
            }
        }
        return null;
    }

    /** The loading screen (the canvas's transition of type 1) hides the screen below it. */
    boolean loading() throws Exception {
        Object overlay = Phone.field(p.get("GameCanvas2.instance"), "overlay");
        return (Boolean) Phone.field(overlay, "active") && num(overlay, "transitionType") == 1;
    }

    boolean idle() throws Exception {
        return p.get("GameCanvas2.notifyTimer").equals(-1) && ((Vector<?>) p.get("GameCanvas2.messages")).isEmpty();
    }

    int loginMode() throws Exception {
        return ((Number) p.get("LoginScreen3.state")).intValue();
    }

    String setting(String key) throws Exception {
        Object settings = p.get("GameCanvas2.settings");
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

    String slotName(int slot) throws Exception {
        Object character = java.lang.reflect.Array.get(Phone.field(screen(), "slots"), slot);
        return ((String[]) Phone.field(character, "labels"))[0];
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
        p.waitFor("the map", () -> p.type("MapScene4").isInstance(screen()) && idle());
    }
}
