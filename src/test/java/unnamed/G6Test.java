package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** G6's start, login, quit and portal link, each from the launcher as the phone starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class G6Test {
    private final G6Play g;
    private final Phone p;

    public G6Test() throws Exception {
        g = new G6Play();
        p = g.p;
    }

    @Test
    public void job01_startShowsSplashThenLogin() throws Exception {
        g.start();
        assertEquals("unnamed.MainMidlet2", p.midlet().getClass().getName());
        assertTrue(p.type("MainCanvas2").isInstance(p.current()));
    }

    @Test
    public void job03_enterMap() throws Exception {
        g.enterMap();
    }
}
