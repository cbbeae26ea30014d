/*
 * Keeps a private-message inbox. Incoming "<imold" strings are parsed by mergeMsg, grouped by
 * sender into conversations by addMessage, and stored as one RMS record per conversation by
 * saveRecord. handleCommand routes UI command strings: "<imshow" opens the list that buildChatMenu
 * builds, "<imAcc" runs list actions, and "<imMsg" and "<im ... say" drive the reply prompt and
 * append the sent reply. viewState records which screen is up (0 none, 1 list, 2 one conversation,
 * 3 reply input), and mergeMsg uses it to choose between refreshing the list and appending to the
 * open conversation. unreadCount is kept equal to the sum of every conversation's level, which is
 * its unread count.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

public final class MessageHandler implements Renderer2 {

    /**
     * 0 closed, 1 conversation list, 2 one conversation open, 3 waiting for reply input.
     */
    public byte viewState;
    private MenuList2 listPanel;
    private MenuList2 messagePanel;
    /**
     * SaveData entries in insertion order, oldest first; addMessage evicts index 0 when the cap is
     * reached.
     */
    public Vector conversations;
    /**
     * Conversation cap, set to 22 by the constructor; adding a new conversation that brings the
     * size to 22 evicts the oldest, so at most 21 remain.
     */
    public int msgCounter;
    public long maxTime;
    /**
     * Starts at 0 and only ever drops: addMessage lowers it for negative times, and each local
     * reply decrements it first, so replies get keys -1, -2 and so on, below every time seen so
     * far.
     */
    public long minTime;
    public int unreadCount;
    /**
     * Title of the last conversation in list order that has unread messages, refreshed by
     * buildChatMenu.
     */
    public String lastSenderName;
    /**
     * Set by getBriefMsg when a conversation is opened and cleared by buildChatMenu; replies are
     * appended to it and mergeMsg compares incoming senders against its title.
     */
    public SaveData currentConversation;
    /**
     * When true, cancelling the reply prompt closes everything instead of returning to the list.
     */
    public boolean closeOnReplyCancel;

    static
    {
        MultiME.classLoaded("hg");
    }

    public final void draw(Graphics g)
    {
    }

    public final int lookup(int i)
    {
        return 0;
    }

    public final int[] transform(int ai[])
    {
        return null;
    }

    public final byte choose(Vector vvector)
    {
        return 0;
    }

    /**
     * Returns 1 when the string is one of this handler's commands, 0 otherwise.
     */
    public final byte handleCommand(String s)
    {
        if(s.startsWith("<imshow"))
        {
            // The mode is set before openChat, and openChat sets it back to 0 itself when there is
            // nothing to show.
            GameCanvas3.uiLayer.mode = 2;
            if(!openChat())
            {
                GameCanvas3.uiLayer.mode = 0;
            }
            GameCanvas3.messageTimer = -1;
            return 1;
        }
        if(s.startsWith("<imold"))
        {
            return mergeMsg(s, false);
        }
        if(s.startsWith("<imAcc "))
        {
            int i;
            // "<imAcc " is 7 characters, so the conversation key runs from index 7 to the next
            // space and the action word follows; for example, "<imAcc bob look" gives i = 10, key
            // "bob" and action "look". A string with no second space just closes the view.
            if((i = s.indexOf(" ", 7)) < 0)
            {
                viewState = 0;
                GameCanvas3.uiLayer.mode = 0;
                return 1;
            }
            if(s.startsWith("look", i + 1))
            {
                messagePanel = new MenuList2(7);
                messagePanel.status = -1;
                viewState = 2;
                String s1 = getBriefMsg(s.substring(7, i));
                GameCanvas3.uiLayer.openPanel(messagePanel, s1, true);
            } else
            if(s.startsWith("info", i + 1))
            {
                // Forwards the command, without its leading '<', to the server behind a fixed
                // prefix.
                GameCanvas3.sendCommand("~\026xx".concat(String.valueOf(s.substring(1))));
            } else
            if(s.startsWith("photo", i + 1))
            {
                GameCanvas3.sendCommand("~\026xx".concat(String.valueOf(s.substring(1))));
            } else
            if(s.startsWith("fnd", i + 1))
            {
                GameCanvas3.sendCommand("~\026xx".concat(String.valueOf(s.substring(1))));
            } else
            if(s.startsWith("dsel", i + 1))
            {
                // For dsel the key ends at the last space rather than at the first one.
                s = s.substring(7, s.lastIndexOf(' '));
                int k = 0;
                do
                {
                    if(k >= conversations.size())
                    {
                        break;
                    }
                    SaveData saveData = (SaveData)conversations.elementAt(k);
                    if(s.equals(saveData.title))
                    {
                        // unreadCount is reduced before the record and the list entry go, so it
                        // stays equal to the sum of the remaining levels.
                        unreadCount -= saveData.level;
                        deleteRecord3(saveData);
                        conversations.removeElement(saveData);
                        // Rebuilds the list, or shows the "no messages" notice if this was the
                        // last conversation.
                        openChat();
                        break;
                    }
                    k++;
                } while(true);
            } else
            if(s.startsWith("dall", i + 1))
            {
                // Queues a confirmation dialog whose choice comes back as "<imSure" followed by 1
                // or 0.
                GameCanvas3.pendingMessages.addElement("<pmg(x:\033<imSure)(g:X)(c:[1]{ok}确定|[0]{del}取消)>你确实要删除\0331全部\033a的信息吗？");
            } else
            if(s.startsWith("flist", i + 1))
            {
                viewState = 0;
                GameCanvas3.sendCommand("\034xy_flist");
            }
            return 1;
        }
        if(s.startsWith("<imSure"))
        {
            // Index 7 is the digit right after "<imSure"; '1' wipes the whole record store and all
            // in-memory state, while any other digit returns to the list.
            if(s.charAt(7) == '1')
            {
                deleteRecord3(null);
                conversations.removeAllElements();
                GameCanvas3.uiLayer.mode = 0;
                viewState = 0;
                unreadCount = 0;
            } else
            {
                openChat();
            }
            return 1;
        }
        if(s.startsWith("<imMsg "))
        {
            // The form is "<imMsg <key><digit>": a final 0 means back, and anything else opens the
            // reply prompt. For example, "<imMsg bob1" gives the key "bob".
            if(s.charAt(s.length() - 1) == '0')
            {
                if(closeOnReplyCancel)
                {
                    viewState = 0;
                } else
                {
                    openChat();
                }
            } else
            {
                String s2 = s.substring(7, s.length() - 1);
                // The prompt's answer comes back as "<im <key> say <text>" and is handled below.
                s2 = "<input(%)(64)(x:\033<im " + s2 + " say )>你要说什么？(空输入返回)";
                GameCanvas3.pendingMessages.addElement(s2);
                viewState = 3;
            }
            return 1;
        }
        if(s.startsWith("<im "))
        {
            int j;
            if((j = s.indexOf(" say ")) > 0)
            {
                // j < length - 5 means some text follows " say "; empty input only restores the
                // message panel.
                if(j < s.length() - 5)
                {
                    GameCanvas3.sendCommand("\026xx" + s.substring(1));
                    // A local reply row is [time key, shown text, unread flag "0"]; the
                    // decremented minTime keeps its key distinct from the rows already stored.
                    minTime--;
                    String as[] = new String[3];
                    as[0] = "" + minTime;
                    as[1] = "你回复道：" + s.substring(j + 5);
                    as[2] = "0";
                    currentConversation.rows.addElement(as);
                    // Rewrites the whole conversation record, so the reply survives a restart.
                    saveRecord(currentConversation);
                    GameCanvas3.uiLayer.openPanel(messagePanel, "<qmsg>" + as[1], true);
                } else
                {
                    if(messagePanel == null)
                    {
                        return 1;
                    }
                    if(!GameCanvas3.uiLayer.layers.contains(messagePanel))
                    {
                        GameCanvas3.uiLayer.layers.addElement(messagePanel);
                    }
                }
                viewState = 2;
            }
            return 1;
        } else
        {
            return 0;
        }
    }

    /**
     * Replaces any open conversation panel with a freshly built list; returns false and queues a
     * notice when there are no conversations.
     */
    public final boolean openChat()
    {
        String s;
        if(messagePanel != null)
        {
            // The old conversation panel is removed so it does not stay layered under the list.
            GameCanvas3.uiLayer.layers.removeElement(messagePanel);
            messagePanel = null;
        }
        if((s = buildChatMenu()) != null)
        {
            viewState = 1;
            if(listPanel != null)
            {
                GameCanvas3.uiLayer.layers.removeElement(listPanel);
            }
            listPanel = GameCanvas3.uiLayer.openPanel(s, true);
            // Places the list 15 px in from each side, 5 px from the top and ending 40 px above
            // the bottom of the screen.
            listPanel.x = 15;
            listPanel.top = 5;
            listPanel.width = GameCanvas3.width - 30;
            listPanel.bottom = GameCanvas3.height - 40;
            listPanel.style = 2;
            return true;
        } else
        {
            GameCanvas3.uiLayer.mode = 0;
            viewState = 0;
            GameCanvas3.pendingMessages.addElement("<smg>{warn}目前没有私聊消息。");
            return false;
        }
    }

    public final void closeChat()
    {
        if(listPanel != null)
        {
            GameCanvas3.uiLayer.layers.removeElement(listPanel);
        }
        if(messagePanel != null)
        {
            GameCanvas3.uiLayer.layers.removeElement(messagePanel);
        }
        viewState = 0;
    }

    // Parses "(im:<time>\035<sender>\035<author>\035<note>)...><text>" into as[1..5]; as[6] is the unread flag
    public final byte mergeMsg(String s, boolean flag)
    {
        String as[] = new String[7];
        int i = s.indexOf("(im:");
        int j = s.indexOf("\035", i);
        as[1] = s.substring(i + 4, j);
        i = j + 1;
        j = s.indexOf("\035", i);
        as[2] = s.substring(i, j);
        i = j + 1;
        j = s.indexOf("\035", i);
        as[3] = s.substring(i, j);
        i = j + 1;
        j = s.indexOf(")", i);
        as[4] = s.substring(i, j);
        i = s.indexOf(">", j + 1);
        as[5] = s.substring(i + 1);
        // The message counts as read only when its sender's conversation is the one open
        // (viewState 2).
        boolean flag1 = viewState == 2 && as[2].equals(currentConversation.title);
        as[6] = flag1 ? "0" : "1";
        SaveData saveData;
        // With flag true the message is stored as read and no open panel is updated.
        if(flag)
        {
            flag1 = false;
            as[6] = "0";
        }
        // addMessage returns null for a duplicate (same sender and same time string), so nothing
        // is rewritten.
        if((saveData = addMessage(as)) != null)
        {
            saveRecord(saveData);
        }
        // An open list is rebuilt so counts update; an open matching conversation gets just the
        // new text appended.
        if(viewState == 1)
        {
            openChat();
        } else
        if(flag1)
        {
            GameCanvas3.uiLayer.openPanel(messagePanel, "<qmsg>" + as[5], true);
        }
        return 1;
    }

    /**
     * Returns null when empty; otherwise it also clears currentConversation and recomputes
     * unreadCount and lastSenderName. Each entry reads "|[title]{nb} author[note](rows)", with {b}
     * in place of {nb} when nothing is unread, and picking one yields "<imAcc title action".
     */
    public final String buildChatMenu()
    {
        if(conversations.size() == 0)
        {
            return null;
        }
        currentConversation = null;
        unreadCount = 0;
        StringBuffer stringbuffer = new StringBuffer("<menu(x:\033<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\0333交友相册|[ fnd]加为好友|[ dsel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除");
        int i = 0;
        do
        {
            if(i >= conversations.size())
            {
                break;
            }
            SaveData saveData1 = (SaveData)conversations.elementAt(i);
            unreadCount += saveData1.level;
            stringbuffer.append("|[").append(saveData1.title).append("]");
            if(saveData1.level > 0)
            {
                stringbuffer.append("{nb} ");
                lastSenderName = saveData1.title;
            } else
            {
                stringbuffer.append("{b} ");
            }
            stringbuffer.append(saveData1.author).append("[").append(saveData1.note).append("](").append(saveData1.rows.size()).append(")").append("\030z");
            i++;
        }
        while(true);
        return stringbuffer.toString();
    }

    /**
     * Builds the conversation text from every row's message, joined with \032, and makes the
     * matching conversation current. If no title matches, only the header is returned and
     * currentConversation is left as it was.
     */
    private String getBriefMsg(String s)
    {
        StringBuffer stringbuffer = new StringBuffer("<qmsg(x:\033<imMsg " + s + ")(c:[1]回复|[0]返回)>");
        SaveData saveData = null;
        for(int i = 0; i < conversations.size(); i++)
        {
            if(!s.equals((saveData = (SaveData)conversations.elementAt(i)).title))
            {
                continue;
            }
            for(int j = 0; j < saveData.rows.size(); j++)
            {
                String as[] = (String[])saveData.rows.elementAt(j);
                stringbuffer.append(as[1]).append("\032");
                if("1".equals(as[2]))
                {
                    // Row flags are cleared in memory; they reach storage only through the save
                    // below, which runs only when level was above 0.
                    as[2] = "0";
                }
            }

            unreadCount -= saveData.level;
            if(saveData.level > 0)
            {
                saveData.level = 0;
                saveRecord(saveData);
            }
            currentConversation = saveData;
            break;
        }

        return stringbuffer.toString();
    }

    /**
     * Returns the conversation that changed, or null if the message duplicates a stored row.
     */
    private SaveData addMessage(String as[])
    {
        if(conversations == null)
        {
            conversations = new Vector();
        }
        long l;
        // maxTime follows the largest time parsed; minTime is lowered only by negative times.
        if((l = Long.parseLong(as[1])) > maxTime)
        {
            maxTime = l;
        }
        if(l < 0L && minTime > l)
        {
            minTime = l;
        }
        SaveData saveData = null;
        for(int i = 0; i < conversations.size(); i++)
        {
            saveData = (SaveData)conversations.elementAt(i);
            boolean flag = false;
            boolean flag1 = false;
            if(as[2].equals(saveData.title))
            {
                flag1 = true;
                for(int j = 0; j < saveData.rows.size(); j++)
                {
                    String as1[] = (String[])saveData.rows.elementAt(j);
                    // Duplicates are found by exact string comparison of the time field, and only
                    // within the same sender's conversation.
                    if(as[1].equals(as1[0]))
                    {
                        flag = true;
                        break;
                    }
                }

            }
            if(flag1)
            {
                if(flag)
                {
                    return null;
                }
                String as2[] = new String[3];
                as2[0] = as[1];
                as2[1] = as[5];
                as2[2] = as[6];
                saveData.rows.addElement(as2);
                if("1".equals(as[6]))
                {
                    saveData.level += 1;
                    unreadCount++;
                }
                return saveData;
            }
        }

        saveData = new SaveData();
        saveData.title = as[2];
        saveData.rows = new Vector();
        saveData.author = as[3];
        saveData.note = as[4];
        String as3[] = new String[3];
        as3[0] = as[1];
        as3[1] = as[5];
        as3[2] = as[6];
        saveData.rows.addElement(as3);
        conversations.addElement(saveData);
        // The new conversation sits at the end, so index 0 is the oldest one; its unread count is
        // removed from unreadCount before its record is deleted.
        if(conversations.size() >= msgCounter)
        {
            SaveData oldest = (SaveData)conversations.elementAt(0);
            unreadCount -= oldest.level;
            deleteRecord3(oldest);
            conversations.removeElementAt(0);
        }
        // The unread level is set after any eviction and counted into unreadCount.
        if("1".equals(as[6]))
        {
            saveData.level = 1;
            unreadCount++;
        }
        return saveData;
    }

    /**
     * Rebuilds conversations from every record in the store and widens maxTime and minTime from
     * each parsed entry; an exception stops loading but keeps what was already read.
     */
    private void loadRecords()
    {
        RecordStore recordStore;
        RecordEnumeration recordEnumeration;
        int i;
        byte abyte0[];
        recordEnumeration = null;
        recordStore = null;
        conversations = new Vector();
        try
        {
            // No filter, no comparator and no live updates; the order after loading follows the
            // RMS enumeration, which the RMS API does not fix.
            recordEnumeration = (recordStore = MultiME.openRecordStore("ndshx2", true, "hg")).enumerateRecords(null, null, false);
            do
            {
                if(!recordEnumeration.hasNextElement())
                {
                    break;
                }
                i = recordEnumeration.nextRecordId();
                abyte0 = recordStore.getRecord(i);
                SaveData s2;
                (s2 = new SaveData()).parse(abyte0, i);
                if(maxTime < s2.maxTime)
                {
                    maxTime = s2.maxTime;
                }
                if(minTime > s2.minTime)
                {
                    minTime = s2.minTime;
                }
                conversations.addElement(s2);
            }
            while(true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if(recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch(Exception exception1) { }
            }
            if(recordEnumeration != null)
            {
                try
                {
                    recordEnumeration.destroy();
                }
                catch(Exception exception2) { }
            }
        }
    }

    /**
     * With a conversation, overwrites its record, or adds one and remembers the new id in
     * formatVersion; with null, recreates the store from the whole list. Returns true on success.
     */
    private boolean saveRecord(SaveData saveData)
    {
        RecordStore recordstore = null;
        try
        {
            if(saveData != null)
            {
                // Under 2048 free bytes only a warning is queued; the write still goes ahead.
                if((recordstore = MultiME.openRecordStore("ndshx2", true, "hg")).getSizeAvailable() < 2048)
                {
                    GameCanvas3.pendingMessages.addElement("<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
                }
                byte abyte0[] = saveData.serialize();
                // loaded marks a conversation that already has a record, so the id in
                // formatVersion can be overwritten.
                if(saveData.loaded)
                {
                    recordstore.setRecord(saveData.formatVersion, abyte0, 0, abyte0.length);
                } else
                {
                    saveData.formatVersion = recordstore.addRecord(abyte0, 0, abyte0.length);
                }
                saveData.loaded = true;
            } else
            {
                // Rewrite the whole store from the in-memory list
                MultiME.deleteRecordStore("ndshx2", "hg");
                recordstore = MultiME.openRecordStore("ndshx2", true, "hg");
                SaveData saveData1 = null;
                for(int i = 0; i < conversations.size(); i++)
                {
                    saveData1 = (SaveData)conversations.elementAt(i);
                    byte abyte1[] = saveData1.serialize();
                    saveData1.formatVersion = recordstore.addRecord(abyte1, 0, abyte1.length);
                }

            }
            return true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            if(exception instanceof RecordStoreFullException)
            {
                GameCanvas3.pendingMessages.addElement("<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
            }
        }
        finally
        {
            if(recordstore != null)
            {
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception1) { }
            }
        }
        return false;
    }

    /**
     * Null deletes the whole store; a conversation that was never written has no record, so
     * nothing is touched for it.
     */
    private static boolean deleteRecord3(SaveData saveData)
    {
        RecordStore recordstore = null;
        try
        {
            if(saveData == null)
            {
                MultiME.deleteRecordStore("ndshx2", "hg");
            } else
            if(saveData.loaded)
            {
                recordstore = MultiME.openRecordStore("ndshx2", true, "hg");
                recordstore.deleteRecord(saveData.formatVersion);
                recordstore.closeRecordStore();
            }
            return true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if(recordstore != null)
            {
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception1) { }
            }
        }
        return false;
    }


    /**
     * Sets the 22-conversation cap before loading, so addMessage's eviction check uses it from the
     * start.
     */
    public MessageHandler()
    {
        msgCounter = 22;
        loadRecords();
    }


    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("hg");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

}
