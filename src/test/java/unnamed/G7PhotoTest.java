package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import server.Game;

/** G7 job 8: the photo upload (PhotoUploader3) from the game menu, through the stand-in camera, to the stand-in server. */
public class G7PhotoTest {
    private final G7Play g;
    private final Phone p;

    public G7PhotoTest() throws Exception {
        g = new G7Play();
        p = g.p;
    }

    private String formText() {
        Object item = ((Form) p.current()).get(0);
        return item instanceof TextField ? ((TextField) item).getLabel() : ((ChoiceGroup) item).getLabel();
    }

    @Test
    public void job08_photoUploadReachesServer() throws Exception {
        g.enterMap();
        int before = Phone.server.game(7).photos.size();
        g.key(G7Play.LEFT_SOFT); // the game menu (cache 1)
        p.waitFor("the game menu", () -> p.type("MenuView").isInstance(g.topWindow()));
        g.key(52); // entry 4: 拍照上传 (<photo>)
        p.waitFor("the camera", () -> p.current() instanceof Form && "拍照".equals(p.current().getTitle()));

        Object screen = Phone.field(p.current(), "listener");
        assertEquals("unnamed.PhotoUploader3", screen.getClass().getName());
        // the stand-in camera, not the runtime's MMAPI Manager (which has no capture://video player)
        assertEquals("javax.microedition.media.CameraPlayer", Phone.field(screen, "player").getClass().getName());

        p.command("拍照");
        p.waitFor("the name form", () -> p.current() instanceof Form && ((Form) p.current()).get(0) instanceof TextField);
        p.enter("照片");
        p.command("确定");
        p.waitFor("the refusal", () -> formText().startsWith("您输入的名字太短了"));
        assertEquals("照片", ((TextField) ((Form) p.current()).get(0)).getString());
        p.enter("我的照片一");
        p.command("确定");
        p.waitFor("the network choice", () -> ((Form) p.current()).get(0) instanceof ChoiceGroup);
        // 网络A: through the gateway of the settings (newproxy's h entry) with X-Online-Host, never 10.0.0.172
        assertEquals(0, ((ChoiceGroup) ((Form) p.current()).get(0)).getSelectedIndex());
        p.command("发送");

        p.waitFor("the photo on the server", () -> Phone.server.game(7).photos.size() == before + 1);
        Game.Photo photo = Phone.server.game(7).photos.get(before);
        assertEquals(g.setting("usr"), photo.usr);
        assertEquals("我的照片一", photo.name);
        assertEquals(0, Phone.field(screen, "networkIndex"));
        byte[] snapshot = (byte[]) Phone.field(screen, "photoData");
        assertArrayEquals(snapshot, photo.png);
        p.waitFor("the game again", () -> p.type("MainCanvas3").isInstance(p.current())
                && p.get("MainCanvas3.messageTimer").equals(-1));
    }
}
