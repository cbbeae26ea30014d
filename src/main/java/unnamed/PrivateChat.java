/*
 * Keeps private messages grouped into one conversation per sender, stores each conversation as one
 * record in an RMS record store, and drives the menu and conversation dialogs that show them.
 * Incoming "<imold" text goes through receiveMessage into addMessage, which files it into a
 * ShelfRecords session, drops repeated message IDs and counts unread ones, and then saveRecord
 * writes that session. buildMenu and buildReplyText turn sessions into markup strings for
 * MainCanvas5.world, and handleCommand takes back the command strings those dialogs emit. The byte
 * state records which dialog is up, and both receiveMessage and the reply path depend on it.
 * sessions, unreadTotal and minId are shared state that the add, delete and load paths keep in
 * step.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

/**
 * Of the RenderSource methods only handleCommand does any work; draw, getSpriteIndex, translateIds
 * and summarize return fixed values.
 */
public final class PrivateChat implements RenderSource
{
    //最多保留的会话数
    public int maxSessions;

    /**
     * Holds ShelfRecords in insertion order, which is RMS enumeration order after loading with new
     * senders appended; index 0 is treated as the oldest and is evicted first.
     */
    public Vector sessions;

    public long maxId;//数值最大(最新)的消息ID
    /**
     * Starts at 0, so the first local reply gets -1; loadRecords lowers it to the smallest stored
     * minTime, so with a stored minimum of -3 the next reply gets -4.
     */
    public long minId;//最小的消息ID, 自己发出的回复使用递减的负数ID
    /**
     * Sum of every session's level; buildMenu recomputes it from scratch, while the other paths
     * adjust it step by step.
     */
    public int unreadTotal;

    private MenuView2 menuWindow;//私聊的菜单窗口

    /**
     * Dialog showing one conversation; it is created by "look", reused by the reply path and
     * dropped by openPrivateChat.
     */
    private MenuView2 chatWindow;
    /**
     * Set by buildReplyText and cleared by buildMenu; the "<im ... say" path appends to it, so a
     * "look" must come first.
     */
    public ShelfRecords currentConversation;
    //0: 关闭, 1: 菜单, 2: 查看会话, 3: 输入回复
    public byte state;

    /**
     * Title of the last listed session that has unread messages; it is not cleared when no session
     * has any.
     */
    public String lastFriend;
    public boolean keepOpen;//when set, leaving a conversation does not reopen the menu

    static
    {
        // Uses the same "qh" tag that every record store call in this class passes.
        MultiME.classLoaded("qh");
    }

    public PrivateChat()
    {
        // addMessage evicts once the count reaches this value, so after adding a new sender at
        // most 21 sessions remain.
        maxSessions = 22;
        // loadRecords assigns sessions even when the store cannot be read, and every other method
        // needs it to be non-null.
        loadRecords();
    }

    public final void draw(Graphics g)
    {
    }

    public final int getSpriteIndex(int subType)
    {
        return 0;
    }

    public final int[] translateIds(int ids[])
    {
        return null;
    }

    public final byte summarize(Vector worldWindows)
    {
        return 0;
    }

    /**
     * Returns 1 when the command carries one of the im prefixes and 0 otherwise, so the caller can
     * pass unmatched commands on.
     */
    public final byte handleCommand(String cmd)
    {
        //show the private chat list
        if(cmd.startsWith("<imshow"))
        {
            // openPrivateChat also resets viewMode when there is nothing to show; the reset below
            // covers the same case from here.
            MainCanvas5.world.viewMode = 2;//changes to private chat mode

            if(!openPrivateChat())
            {
                MainCanvas5.world.viewMode = 0;
            }

            MainCanvas5.messageTimer = -1;

            return 1;
        }
        else if(cmd.startsWith("<imold"))
        {
            return receiveMessage(cmd, false);
        }
        else if(cmd.startsWith("<imAcc "))//user wants to read, delete or reply to any message
        {
            // The command shape is "<imAcc " + title + " " + action, with the title starting at
            // index 7; for "<imAcc bob look", s0 is 10, the title is "bob" and the action starts
            // at 11.
            int s0;
            if((s0 = cmd.indexOf(" ", 7)) < 0)//imAcc id s0 rest
            {
                state = 0;
                MainCanvas5.world.viewMode = 0;
                return 1;
            }

            if(cmd.startsWith("look", s0 + 1))
            {
                chatWindow = new MenuView2(7);
                chatWindow.state = -1;
                state = (byte)2;
                String mbody;
                // buildReplyText also marks the messages read and sets currentConversation, which
                // the reply path needs later.
                mbody = buildReplyText(cmd.substring(7, s0));
                MainCanvas5.world.showMessage(chatWindow, mbody, true);
            }
            else if(cmd.startsWith("info", s0 + 1))
                MainCanvas5.dispatchMessage("~\u0016xx" + cmd.substring(1));
            else if(cmd.startsWith("photo", s0 + 1))
                MainCanvas5.dispatchMessage("~\u0016xx" + cmd.substring(1));
            else if(cmd.startsWith("fnd", s0 + 1))
                MainCanvas5.dispatchMessage("~\u0016xx" + cmd.substring(1));
            else if(cmd.startsWith("dsel", s0 + 1))
            {
                // This takes the name up to the last space, while "look" takes it up to the first;
                // for "<imAcc bob dsel" both give "bob".
                String name = cmd.substring(7, cmd.lastIndexOf(' '));
                for(int i = 0; i < sessions.size(); i++)
                {
                    ShelfRecords r;
                    if(name.equals((r = ((ShelfRecords)sessions.elementAt(i))).title))
                    {
                        // The unread count is subtracted before the session is removed, then the
                        // record is deleted from the store and the menu is rebuilt. The return
                        // stops the loop after the first match; if no title matches, nothing is
                        // refreshed.
                        unreadTotal -= r.level;
                        deleteRecord7(r);
                        sessions.removeElement(r);
                        openPrivateChat();
                        return 1;
                    }
                }
            }
            else if(cmd.startsWith("dall", s0 + 1))
            {
                // The confirmation dialog answers through the "<imSure" branch, which reads the
                // character after that prefix.
                MainCanvas5.messageQueue.addElement("<pmg(x:\033<imSure)(g:X)(c:[1]{ok}确定|[0]{del}取消)>你确实要删除\0331全部\033a的信息吗？");
            }
            else if(cmd.startsWith("flist", s0 + 1))
            {
                state = 0;
                MainCanvas5.dispatchMessage("\034xy_flist");
            }
            return 1;
        }
        else if(cmd.startsWith("<imSure"))
        {
            // Index 7 is the first character after "<imSure"; '1' deletes everything, and any
            // other value reopens the menu.
            if(cmd.charAt(7) == '1')
            {
                // The whole store and list are cleared and the counters zeroed; the menu is not
                // reopened because it would be empty.
                deleteRecord7(null);
                sessions.removeAllElements();
                MainCanvas5.world.viewMode = 0;
                state = 0;
                unreadTotal = 0;
            }
            else
                openPrivateChat();
            return 1;
        }
        else if(cmd.startsWith("<imMsg "))//reply and return options from inside a conversation
        {
            // The last character is the chosen option, from the header buildReplyText writes: '0'
            // returns and anything else replies. For "<imMsg bob1" the author name becomes "bob".
            if(cmd.charAt(cmd.length() - 1) == '0')
            {
                if(keepOpen)
                {
                    state = 0;
                }
                else
                {
                    openPrivateChat();
                }
            }
            else
            {
                String authorName;
                authorName = cmd.substring(7, cmd.length() - 1);
                // The text the user enters comes back as "<im bob say text" and is handled by the
                // "<im " branch below.
                String s2 = "<input(%)(64)(x:\033<im " + authorName + " say )>你要说什么？(空输入返回)";
                MainCanvas5.messageQueue.addElement(s2);
                state = 3;
            }
            return 1;
        }
        else if(cmd.startsWith("<im "))
        {
            int s2;
            if((s2 = cmd.indexOf(" say ")) > 0)
            {
                // For "<im bob say hi", s2 is 7 and the length is 14, and 7 < 9 means there is
                // text; for "<im bob say " with length 12, 7 < 7 fails and the empty branch runs.
                if(s2 < cmd.length() - 5)//non-empty reply text
                {
                    String reply[];
                    MainCanvas5.dispatchMessage("\026xx" + cmd.substring(1));
                    // Each local reply takes the next lower negative ID, so IDs stay distinct; it
                    // is stored with flag "0", so it never counts as unread.
                    minId--;
                    (reply = new String[3])[0] = minId + "";
                    reply[1] = "你回复道：" + cmd.substring(s2 + 5, cmd.length());
                    reply[2] = "0";
                    currentConversation.records.addElement(reply);
                    saveRecord(currentConversation);
                    MainCanvas5.world.showMessage(chatWindow, "<qmsg>" + reply[1], true);
                }
                else
                {
                    // An empty reply goes back to the conversation dialog and adds it again if it
                    // is no longer shown; with no conversation window the state is left unchanged.
                    if(chatWindow == null)
                        return 1;
                    if(!MainCanvas5.world.dialogs.contains(chatWindow))
                        MainCanvas5.world.dialogs.addElement(chatWindow);
                }
                state = 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Drops any conversation window and rebuilds the menu from sessions on each call, so the
     * counts are current; returns false and queues a warning when there are no sessions.
     */
    public final boolean openPrivateChat()
    {
        String s;
        if(chatWindow != null)
        {
            MainCanvas5.world.dialogs.removeElement(chatWindow);
            chatWindow = null;
        }
        //buildMenu returns the menu string, or null when there are no conversations
        if((s = buildMenu()) != null)
        {
            state = 1;
            if(menuWindow != null)
                MainCanvas5.world.dialogs.removeElement(menuWindow);
            menuWindow = MainCanvas5.world.openMenu(s, true);
            menuWindow.x = 15;
            menuWindow.scrollY = 5;
            // With x at 15 and width reduced by 30, the menu has a 15-pixel margin on each side.
            menuWindow.width = MainCanvas5.screenWidth - 30;
            menuWindow.bottomY = MainCanvas5.screenHeight - 40;
            menuWindow.keyAlign = 2;
            return true;
        }
        //no messages at this point
        MainCanvas5.world.viewMode = 0;
        state = 0;
        MainCanvas5.messageQueue.addElement("<smg>{warn}目前没有私聊消息。");
        return false;
    }

    /**
     * Removes both dialogs from the world but keeps the references, so a later openPrivateChat can
     * replace them.
     */
    public final void closeChat()
    {
        if(menuWindow != null)
            MainCanvas5.world.dialogs.removeElement(menuWindow);
        if(chatWindow != null)
            MainCanvas5.world.dialogs.removeElement(chatWindow);
        state = 0;
    }

    //parses an incoming message of the form (im:id\035sender\035name\035note)...>text
    public final byte receiveMessage(String mbody, boolean isReply)
    {
        int i0, i1;//these are indexes for mbody
        String par[] = new String[7];

        //parse mbody to par
        i0 = mbody.indexOf("(im:");
        i1 = mbody.indexOf("\035", i0);
        par[1] = mbody.substring(i0 + 4, i1);
        i0 = i1 + 1;
        i1 = mbody.indexOf("\035", i0);
        par[2] = mbody.substring(i0, i1);
        i0 = i1 + 1;
        i1 = mbody.indexOf("\035", i0);
        par[3] = mbody.substring(i0, i1);
        i0 = i1 + 1;
        i1 = mbody.indexOf(")", i0);
        par[4] = mbody.substring(i0, i1);
        par[5] = mbody.substring(mbody.indexOf(">", i1 + 1) + 1);//the actual message

        boolean writeRecordStatus = false;//true when the message belongs to the conversation being viewed
        if((state == 2) && (par[2].equals(currentConversation.title)))
                writeRecordStatus = true;
        // A message for the conversation being viewed is stored as read; isReply forces read and
        // also stops it being shown.
        par[6] = ((writeRecordStatus)?("0"):("1"));//"1" marks the message unread
        if(isReply)
        {
            writeRecordStatus = false;
            par[6] = "0";
        }

        ShelfRecords sao;
        // A null result means the sender already has this ID, so nothing is written.
        if((sao = addMessage(par)) != null)
        {
            saveRecord(sao);
        }
        // An open menu is rebuilt so its counts update; otherwise the text is added to the open
        // conversation only when it belongs there.
        if(state == 1)//if a menu is open
        {
            openPrivateChat();//refresh the menu
        }
        else if(writeRecordStatus)
        {
            MainCanvas5.world.showMessage(chatWindow, "<qmsg>" + par[5], true);
        }
        return 1;
    }

    /**
     * Returns null when there are no sessions. Otherwise it recomputes unreadTotal and clears
     * currentConversation. A session titled "bob" with author "Bob", note "x", level 2 and three
     * records adds "|[bob]{nb} Bob[x](3)\030z".
     */
    public final String buildMenu()
    {
    	if (sessions.size() == 0) {
    		return null;
    	}
        currentConversation = null;
        unreadTotal = 0;
        StringBuffer menuContents = new StringBuffer("<menu(x:\033<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\0333交友相册|[ fnd]加为好友|[ dsel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除");
        for(int i = 0; i < sessions.size(); i++)
        {
        	ShelfRecords sao;
            unreadTotal += (sao = (ShelfRecords)sessions.elementAt(i)).level;
            menuContents.append("|[");
            menuContents.append(sao.title);
            menuContents.append("]");
            if(sao.level > 0)
            {
                menuContents.append("{nb} ");
                lastFriend = sao.title;
            }
            else
            {
                menuContents.append("{b} ");
            }
            menuContents.append(sao.author);
            menuContents.append("[");
            menuContents.append(sao.note);
            menuContents.append("](");
            menuContents.append(sao.records.size());
            menuContents.append(")");
            menuContents.append("\030z");
        }
        return menuContents.toString();
    }

    /**
     * Appends each message text of the session whose title matches, separated by \032, and marks
     * the whole session read. With no match only the header is returned and currentConversation
     * keeps its old value.
     */
    private String buildReplyText(String imSender)
    {
        StringBuffer sb = new StringBuffer("<qmsg(x:\033<imMsg " + imSender + ")(c:[1]回复|[0]返回)>");
        int i;
        ShelfRecords sao;
        String currentMessage[] = null;

        for(i = 0; i < sessions.size(); i++)//if the sender is found, its messages are appended to sb
        {
            if(!imSender.equals((sao = (ShelfRecords)sessions.elementAt(i)).title))
                continue;
            for(int j = 0; j < sao.records.size(); j++)
            {
                currentMessage = (String[])sao.records.elementAt(j);
                sb.append(currentMessage[1]);
                sb.append("\032");
                if("1".equals(currentMessage[2]))
                    currentMessage[2] = "0";//mark as read
            }
            unreadTotal -= sao.level;
            if(sao.level > 0)
            {
                sao.level = 0;
                saveRecord(sao);
            }
            currentConversation = sao;
            break;
        }
        return sb.toString();
    }

    //returns the conversation the message was added to, or null if it was already stored
    private ShelfRecords addMessage(String par[])
    {
        ShelfRecords sao;
        if(sessions == null)
        	sessions = new Vector();
        long timeStamp;
        if((timeStamp = Long.parseLong(par[1])) > maxId)
            maxId = timeStamp;
        if((timeStamp < 0L) && (minId > timeStamp))
            minId = timeStamp;

        for(int i = 0; i < sessions.size(); i++)
        {
            boolean messageExists = false;
            boolean authorMatches = false;
            if((par[2].equals((sao = (ShelfRecords)sessions.elementAt(i)).title)))//if the authors match
            {
                authorMatches = true;
                for(int j = 0; j < sao.records.size(); j++)
                {
                    String l[] = (String[])sao.records.elementAt(j);
                    if(par[1].equals(l[0]))
                    {
                        messageExists = true;
                        break;
                    }
                }
            }
            // Sessions with other titles are skipped, and the first session with a matching title
            // takes the message.
            if(!authorMatches)
                continue;
            if(messageExists)
                return null;//same authors with same messages
            String cm[];
            (cm = new String[3])[0] = par[1];
            cm[1] = par[5];
            cm[2] = par[6];
            sao.records.addElement(cm);//messages from an author who already has a conversation
            // An unread message raises both the session's level and the total.
            if("1".equals(par[6]))
            {
            	sao.level++;
                unreadTotal++;
            }
            return sao;
        }
        //reaching here means 1st message from a new author
        (sao = new ShelfRecords()).title = par[2];
        sao.records = new Vector();
        sao.author = par[3];
        sao.note = par[4];
        String s[];
        (s = new String[3])[0] = par[1];
        s[1] = par[5];
        s[2] = par[6];
        sao.records.addElement(s);
        sessions.addElement(sao);
        // Eviction runs before the new session's unread flag is counted. Subtracting the evicted
        // session's level keeps unreadTotal equal to the sum over the remaining sessions.
        if(sessions.size() >= maxSessions)
        {
        	ShelfRecords oldest = (ShelfRecords)sessions.elementAt(0);
        	unreadTotal -= oldest.level;
        	deleteRecord7(oldest);
        	sessions.removeElementAt(0);//drop the oldest conversation
        }
        if("1".equals(par[6]))
        {
            sao.level = 1;
            unreadTotal++;
        }
        return sao;
    }

    /**
     * Parses each record with its record ID and widens maxId and minId from every session's
     * maxTime and minTime. An exception stops the loading but keeps the sessions read so far; the
     * store is then closed and the enumeration destroyed.
     */
    private void loadRecords()
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        byte bb[];
        sessions = new Vector<ShelfRecords>();//if no messages, sessions remains empty
        try
        {
            rs = MultiME.openRecordStore("ndshx2", true, "qh");
            re = rs.enumerateRecords(null, null, false);
            while(re.hasNextElement())
            {
                int ri = re.nextRecordId();
                bb = rs.getRecord(ri);
                ShelfRecords sao;
                (sao = new ShelfRecords()).parse(bb, ri);
                if(maxId < sao.maxTime)//timestamp
                    maxId = sao.maxTime;
                if(minId > sao.minTime)
                    minId = sao.minTime;
                sessions.addElement(sao);//order of elements is the one in the rms
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
        	if (rs != null) {
        		try {
        			rs.closeRecordStore();		
        		} catch (Exception e) {
        		}
        	}
        	if (re != null)
        		try {
        			re.destroy();
        		} catch (Exception e) {
        		}
        }
    }

    //If sao is null the whole list is written to the RMS again, else only this record is saved
    private boolean saveRecord(ShelfRecords sao)
    {
        RecordStore rs = null;
        try
        {
            if(sao != null)
            {
                if((rs = MultiME.openRecordStore("ndshx2", true, "qh")).getSizeAvailable() < 2048)
                    MainCanvas5.messageQueue.addElement("<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
                byte bb[] = sao.toBytes();
                if(sao.loaded)
                    rs.setRecord(sao.recordId, bb, 0, bb.length);
                else
                {
                    sao.recordId = rs.addRecord(bb, 0, bb.length);
                }
                sao.loaded = true;
            }
            else
            {
                MultiME.deleteRecordStore("ndshx2", "qh");
                rs = MultiME.openRecordStore("ndshx2", true, "qh");
                for(int i = 0; i < sessions.size(); i++)
                {
                    byte bb[] = (sao = (ShelfRecords)sessions.elementAt(i)).toBytes();
                    sao.recordId = rs.addRecord(bb, 0, bb.length);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if(e instanceof RecordStoreFullException)
                MainCanvas5.messageQueue.addElement("<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
            // Any exception gives false, and a full store also queues a warning for the user.
            return false;
        }
        finally
        {
            if(rs != null)
                try
                {
                    rs.closeRecordStore();
                }
                catch(Exception exception)
                {
                }
        }
        return true;
    }

    //If sao is null all records are deleted, else only this record is deleted
    private static boolean deleteRecord7(ShelfRecords sao)
    {
        RecordStore rs = null;
        try
        {
            if(sao == null)
                MultiME.deleteRecordStore("ndshx2", "qh");
            else if(sao.loaded)
            {
                rs = MultiME.openRecordStore("ndshx2", true, "qh");
                rs.deleteRecord(sao.recordId);
                rs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            
            return false;
        }
        finally
        {
        	if (rs != null) {
        		try {
        			rs.closeRecordStore();	
        		} catch (Exception e) {
        		}
        	}
        }
        return true;
    }

    /**
     * Repeats the static initializer's report under the same "qh" tag.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("qh");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

}
