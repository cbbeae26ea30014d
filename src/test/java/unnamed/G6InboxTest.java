package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** G6's private messages (PrivateChatHandler, ScoreBoard): another player's message arrives in the inbox, is read, kept over a restart and deleted. */
public class G6InboxTest {
    private final G6Play g;
    private final Phone p;

    public G6InboxTest() throws Exception {
        g = new G6Play();
        p = g.p;
    }

    /** Another player's game client: one POST of command lines to the stand-in server, in its own session. */
    private static final class OtherPlayer {
        String sid = "1";

        String send(String... lines) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18086/").openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("X-Sid", sid);
            try (OutputStream out = c.getOutputStream()) {
                for (String line : lines) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    body.write(buf, 0, n);
                }
            }
            sid = c.getHeaderField("X-Sid");
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private Object inbox() throws Exception {
        return Phone.field(p.get("MainCanvas2.gameLogic"), "mailbox");
    }

    private Object conversation(String name) throws Exception {
        for (Object c : (Vector<?>) Phone.field(inbox(), "conversations")) {
            if (name.equals(Phone.field(c, "name"))) {
                return c;
            }
        }
        return null;
    }

    /** The texts of the records of g6.ndshx2 (ScoreBoard: fields split by 0 bytes, the name first). */
    private static String storedConversations() throws Exception {
        StringBuilder all = new StringBuilder();
        RecordStore rs = RecordStore.openRecordStore("g6.ndshx2", false);
        try {
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                all.append(new String(e.nextRecord(), "UTF-8").replace('\0', '|')).append('\n');
            }
        } finally {
            rs.closeRecordStore();
        }
        return all.toString();
    }

    /** In the inbox's list: picks the sender's entry, then this entry of its command menu (0 查看消息 .. 4 删除消息). */
    private void chooseForSender(String sender, int command) throws Exception {
        Object list = g.topWindow();
        Vector<?> items = (Vector<?>) Phone.field(list, "items");
        int visible = ((Number) Phone.field(list, "visibleItemCount")).intValue();
        int row = -1;
        for (int i = visible; i < items.size(); i++) {
            if (sender.equals(Phone.field(items.get(i), "text"))) {
                row = i - visible;
            }
        }
        assertTrue("the sender is listed", row >= 0);
        p.key('1' + row); // the list's entries are chosen by their number key
        p.waitFor("the message commands", () -> Phone.field(list, "subMenu") != null);
        for (int i = 0; i < command; i++) {
            p.key(G6Play.DOWN);
        }
        p.key(G6Play.FIRE);
    }

    @Test
    public void job06_privateMessageArrivesIsReadKeptAndDeleted() throws Exception {
        g.enterMap();
        String me = ((String[]) Phone.field(p.get("MapScene7.player"), "nameLines"))[0];
        String sender = "信使" + (System.nanoTime() % 1000);
        Phone.server.game(6).addAccount("g6inbox" + sender.hashCode(), "secret", sender, 1);
        OtherPlayer other = new OtherPlayer();
        other.send("g6inbox" + sender.hashCode() + "\u001fsecret\u001eds");
        other.send("<enter>1");
        assertTrue(other.send("\u0016xxim " + me + " say 今晚城门口见").contains("消息已发给" + me));

        // it arrives: polled by the phone, listed in the inbox and kept in record store ndshx2
        p.waitFor("the message", () -> conversation(sender) != null);
        assertEquals(1, ((Number) Phone.field(conversation(sender), "level")).intValue()); // unread
        assertTrue(storedConversations().contains(sender + "|玩家|1|"));
        assertTrue(storedConversations().contains("|今晚城门口见|1|"));

        // key * opens the inbox's list of senders
        p.key(G6Play.STAR);
        p.waitFor("the inbox list", () -> p.type("MenuList3").isInstance(g.topWindow())
                && g.pageText().contains(sender));
        // look: the conversation page shows the text, and the message is read (kept as read)
        chooseForSender(sender, 0);
        p.waitFor("the conversation page", () -> g.pageText().contains("今晚城门口见"));
        assertEquals(2, ((Number) Phone.field(inbox(), "state")).intValue());
        assertEquals(0, ((Number) Phone.field(conversation(sender), "level")).intValue());
        assertTrue(storedConversations().contains(sender + "|玩家|0|"));

        // the game started again lists the kept message; then delete the sender's messages (删除消息)
        g.enterMap();
        p.key(G6Play.STAR);
        p.waitFor("the inbox list after a restart", () -> g.pageText().contains(sender));
        chooseForSender(sender, 4);
        p.waitFor("the deletion", () -> conversation(sender) == null);
        assertFalse(storedConversations().contains(sender));
    }
}
