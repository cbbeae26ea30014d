package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** G5 job 5: the chat (ChannelMenu with the TextInputCanvas text box): a line said comes back into its channel; the channel switches. */
public class G5ChatTest {
    private final G5Play g;
    private final Phone p;

    public G5ChatTest() throws Exception {
        g = new G5Play();
        p = g.p;
    }

    private Object chat() throws Exception {
        return Phone.field(g.flow(), "mainMenu");
    }

    private Vector<?> lines(int channel) throws Exception {
        return (Vector<?>) ((Object[]) Phone.field(chat(), "channelMessages"))[channel];
    }

    /** The text of a chat line as drawn: its parts' formatted texts. */
    private static String text(Object line) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object part = Phone.field(line, "head"); part != null; part = Phone.field(part, "next")) {
            sb.append(Phone.field(part, "rawText"));
        }
        return sb.toString();
    }

    /** Key 5 in the chat asks the server for the prompt of the shown channel (`cache cN`); the line is typed and sent. */
    private void say(String words) throws Exception {
        p.key(G5Play.FIRE);
        p.waitFor("the chat's text box", () -> p.current() instanceof javax.microedition.lcdui.TextBox);
        p.enter(words);
        p.command("确定");
    }

    @Test
    public void job05_chatLineComesBackAndChannelSwitchFiltersIt() throws Exception {
        g.enterMap();
        p.waitFor("the channel list", () -> (Boolean) Phone.field(g.flow(), "loaded"));
        String[] names = (String[]) p.get("ChannelMenu.channelNames");
        String[] ids = (String[]) p.get("ChannelMenu.channelIds");
        assertEquals("世界", names[1]);
        assertEquals("c1", ids[1]);
        assertTrue(((boolean[]) p.get("ChannelMenu.channelEnabled"))[1]); // every channel received at first

        p.key(G5Play.POUND); // the chat opens on its first channel (综合, c0: the server's prompt speaks in 世界, c1)
        p.waitFor("the chat", () -> g.topWindow() == chat());
        int world = lines(1).size();
        int all = lines(0).size();
        say("大家好");
        p.waitFor("the line back in 世界", () -> lines(1).size() == world + 1);
        assertSame(g.topWindow(), chat());
        Object line = lines(1).lastElement();
        String sender = ((String) Phone.field(line, "metadata")).split("\u001b")[1]; // kept for the interaction menu
        assertTrue(text(line), text(line).contains(sender + "：大家好"));
        assertEquals(all + 1, lines(0).size()); // 综合 shows every channel's lines
        assertSame(line, lines(0).lastElement());

        // the channel switches: on 互动 (left of the first tab), the left soft key's menu offers 设定频道
        p.key(G5Play.LEFT);
        p.waitFor("the 互动 tab", () -> ((Number) Phone.field(chat(), "selectedChannel")).intValue() == 5);
        p.key(G5Play.UP); // the empty 互动 keeps its cursor on the first row
        p.key(G5Play.LEFT_SOFT);
        p.waitFor("the interaction menu", () -> p.type("MenuList2").isInstance(g.topWindow()));
        p.key('2'); // 2. 设定频道
        p.waitFor("the channel switch menu", () -> g.topWindow() != null && p.type("MenuList2").isInstance(g.topWindow())
                && String.valueOf(Phone.field(Phone.field(g.topWindow(), "currentItem"), "rawText")).contains("频道开关"));
        p.key('2'); // 2. 修改世界<接收中>
        p.waitFor("世界 switched off", () -> !((boolean[]) p.get("ChannelMenu.channelEnabled"))[1]);
        assertEquals("101111", g.setting("channelopen"));
        p.waitFor("the switch at the server", () -> "101111".equals(switchesAtServer()));
        p.waitFor("the notice", () -> g.topWindow() != null && p.type("MenuList2").isInstance(g.topWindow()));
        p.key(G5Play.FIRE); // closes the notice
        p.waitFor("back in the chat", () -> g.topWindow() == chat());

        p.key(G5Play.RIGHT); // 综合
        p.key(G5Play.RIGHT); // 世界: a line said there is filtered out now
        p.waitFor("the 世界 tab", () -> ((Number) Phone.field(chat(), "selectedChannel")).intValue() == 1);
        say("还有人吗");
        p.waitFor("back in the chat", () -> p.current() instanceof javax.microedition.lcdui.Canvas);
        p.key(G5Play.RIGHT); // 门派, still received: its line comes after the filtered one
        p.waitFor("the 门派 tab", () -> ((Number) Phone.field(chat(), "selectedChannel")).intValue() == 2);
        int sect = lines(2).size();
        say("门派集合");
        p.waitFor("the line back in 门派", () -> lines(2).size() == sect + 1);
        assertTrue(text(lines(2).lastElement()).contains("门派集合"));
        assertEquals(world + 1, lines(1).size());
        assertEquals(all + 2, lines(0).size());
    }

    private String switchesAtServer() throws Exception {
        for (Object session : ((java.util.Map<?, ?>) Phone.field(Phone.server.game(5), "sessions")).values()) {
            Object s = Phone.field(session, "channelSwitches");
            if (s != null) {
                return (String) s;
            }
        }
        return null;
    }
}
