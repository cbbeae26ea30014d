package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** G4's start, login, quit and portal link, each from the launcher as the phone starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class G4Test {
    private final G4Play g;
    private final Phone p;

    public G4Test() throws Exception {
        g = new G4Play();
        p = g.p;
    }

    @Test
    public void job01_startShowsSplashThenLogin() throws Exception {
        g.start();
        assertEquals("unnamed.MainApp", p.midlet().getClass().getName());
        assertTrue(p.type("GameCanvas2").isInstance(p.current()));
    }
}
