package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** G1 job 5: the chat (ChannelScreen with the EmojiInputCanvas text box): a line said comes back into its channel; the channel switches. */
public class G1ChatTest {
    private final G1Play g;
    private final Phone p;

    public G1ChatTest() throws Exception {
        g = new G1Play();
        p = g.p;
    }

    private Object chat() throws Exception {
        return Phone.field(p.get("GameCore2.sceneController"), "keepItem");
    }

    private Vector<?> lines(int channel) throws Exception {
        return (Vector<?>) ((Object[]) Phone.field(chat(), "messageLists"))[channel];
    }

    private int channel() throws Exception {
        return G1Play.num(chat(), "selectedChannel");
    }

    /** The text of a chat line (ItemList4) as drawn: its segments' texts. */
    private static String text(Object line) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object segment = Phone.field(line, "head"); segment != null; segment = Phone.field(segment, "next")) {
            sb.append(G1Play.text(segment));
        }
        return sb.toString();
    }

    /** Key 5 in the chat asks the server for the prompt of the shown channel (`cache cN`); the line is typed and sent. */
    private void say(String words) throws Exception {
        p.key(G1Play.FIRE);
        p.waitFor("the chat's text box", () -> p.current() instanceof javax.microedition.lcdui.TextBox);
        p.enter(words);
        p.command("确定");
    }

    private String switchesAtServer() throws Exception {
        return (String) Phone.field(g.session(), "channelSwitches");
    }

    @Test
    public void job05_chatLineComesBackAndChannelSwitchFiltersIt() throws Exception {
        g.enterMap();
        p.waitFor("the channel list", () -> (Boolean) Phone.field(p.get("GameCore2.sceneController"), "loginStarted"));
        String[] names = (String[]) p.get("ChannelScreen.channelNames");
        String[] keys = (String[]) p.get("ChannelScreen.channelKeys");
        assertEquals("世界", names[1]);
        assertEquals("c1", keys[1]);
        assertTrue(((boolean[]) p.get("ChannelScreen.channelEnabled"))[1]); // every channel received at first

        p.key(G1Play.POUND); // the chat opens on its first channel (综合, c0: the server's prompt speaks in 世界, c1)
        p.waitFor("the chat", () -> g.topWindow() == chat());
        int world = lines(1).size();
        int all = lines(0).size();
        say("大家好");
        p.waitFor("the line back in 世界", () -> lines(1).size() == world + 1);
        assertSame(g.topWindow(), chat());
        Object line = lines(1).lastElement();
        String sender = ((String) Phone.field(line, "title")).split("\u001b")[1]; // kept for the interaction menu
        assertTrue(text(line), text(line).contains(sender + "：大家好"));
        assertEquals(all + 1, lines(0).size()); // 综合 shows every channel's lines
        assertSame(line, lines(0).lastElement());

        // the channel switches: on 互动 (left of the first tab), the left soft key's menu offers 设定频道
        p.key(G1Play.LEFT);
        p.waitFor("the 互动 tab", () -> channel() == 5);
        p.key(G1Play.UP); // the empty 互动 keeps its cursor on the first row
        p.key(G1Play.LEFT_SOFT);
        p.waitFor("the interaction menu", () -> p.type("ListMenu2").isInstance(g.topWindow()));
        p.key('2'); // 2. 设定频道
        p.waitFor("the channel switch menu", () -> g.topWindow() != null && p.type("ListMenu2").isInstance(g.topWindow())
                && G1Play.text(Phone.field(g.topWindow(), "title")).contains("频道开关"));
        p.key('2'); // 2. 修改世界<接收中>
        p.waitFor("世界 switched off", () -> !((boolean[]) p.get("ChannelScreen.channelEnabled"))[1]);
        assertEquals("101111", g.setting("channelopen"));
        p.waitFor("the switch at the server", () -> "101111".equals(switchesAtServer()));
        p.waitFor("the notice", () -> g.pageText().contains("过滤世界"));
        p.key(G1Play.FIRE); // closes the notice
        p.waitFor("back in the chat", () -> g.topWindow() == chat());

        p.key(G1Play.RIGHT); // 综合
        p.key(G1Play.RIGHT); // 世界: a line said there is filtered out now
        p.waitFor("the 世界 tab", () -> channel() == 1);
        say("还有人吗");
        p.waitFor("back in the chat", () -> p.current() instanceof javax.microedition.lcdui.Canvas);
        p.key(G1Play.RIGHT); // 门派, still received: its line comes after the filtered one
        p.waitFor("the 门派 tab", () -> channel() == 2);
        int sect = lines(2).size();
        say("门派集合");
        p.waitFor("the line back in 门派", () -> lines(2).size() == sect + 1);
        assertTrue(text(lines(2).lastElement()).contains("门派集合"));
        assertEquals(world + 1, lines(1).size());
        assertEquals(all + 2, lines(0).size());
    }
}
