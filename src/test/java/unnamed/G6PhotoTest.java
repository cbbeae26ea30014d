package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import server.Game;

/** G6 job 8: the photo upload (PhotoUploader) from the game menu, through the stand-in camera, to the stand-in server. */
public class G6PhotoTest {
    private final G6Play g;
    private final Phone p;

    public G6PhotoTest() throws Exception {
        g = new G6Play();
        p = g.p;
    }

    private String formText() {
        Object item = ((Form) p.current()).get(0);
        return item instanceof TextField ? ((TextField) item).getLabel() : ((ChoiceGroup) item).getLabel();
    }

    @Test
    public void job08_photoUploadReachesServer() throws Exception {
        g.enterMap();
        int before = Phone.server.game(6).photos.size();
        p.key(G6Play.LEFT_SOFT); // the game menu (cache 1)
        p.waitFor("the game menu", () -> p.type("MenuList3").isInstance(g.topWindow()));
        p.key(52); // entry 4: 拍照上传 (<photo>)
        p.waitFor("the camera", () -> p.current() instanceof Form && "拍照".equals(p.current().getTitle()));

        Object screen = Phone.field(p.current(), "listener");
        assertEquals("unnamed.PhotoUploader", screen.getClass().getName());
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
        ((ChoiceGroup) ((Form) p.current()).get(0)).setSelectedIndex(0, true); // 网络A: through the gateway of the settings (newproxy h)
        p.command("发送");

        p.waitFor("the photo on the server", () -> Phone.server.game(6).photos.size() == before + 1);
        Game.Photo photo = Phone.server.game(6).photos.get(before);
        assertEquals(g.setting("usr"), photo.usr);
        assertEquals("我的照片一", photo.name);
        assertEquals(0, Phone.field(screen, "networkIndex"));
        byte[] snapshot = (byte[]) Phone.field(screen, "snapshot");
        assertArrayEquals(snapshot, photo.png);
        p.waitFor("the game again", () -> p.type("MainCanvas2").isInstance(p.current())
                && p.get("MainCanvas2.messageTimer").equals(-1));
    }
}
