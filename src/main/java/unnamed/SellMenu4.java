/*
 * Drives a multi-item sell menu. parseMenu reads options from a menu string, opens the menu with a
 * sells command prefix and records each item's numeric id. handleCommand then reacts to the sells,
 * selln, sellback and sellsure commands that the menu and its prompts send back. Quantities live
 * in counts, parallel to itemIds and to the menu items after sellWindow.headerCount, and setCount
 * keeps each item's marker in step with its count. showSellConfirm turns nonzero counts into a
 * confirmation message and into sellSpec, which sellsure dispatches, so parseMenu must run before
 * any command that touches the arrays.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SellMenu4 implements RenderSource
{
    /**
     * Item ids parsed from the menu labels; index l matches menu item headerCount + l and
     * counts[l].
     */
    public int itemIds[];
    /**
     * Per-item quantity: 0 means not selected, -1 means all, and a positive value is the entered
     * number.
     */
    public int counts[];
    private MenuView2 sellWindow;
    /**
     * Start of sellSpec, taken from an (x:...) option or defaulting to "sell ".
     */
    public String menuPrefix;
    /** 确认后发送的售卖命令 */
    public String sellSpec;
    /**
     * Inserted verbatim between the sells prefix option and the menu commands when parseMenu
     * rebuilds the menu string.
     */
    public String commandPrefix;
    /**
     * The whole (c:...) option, parentheses included.
     */
    public String menuCommands;
    public String title;
    /** 数量是否由数字输入得到(此时为0的数量不被接受) */
    public boolean requireCount;

    static
    {
        // Reports this class to MultiME under the name qi when it is loaded;
        // staticClinitSuperClone makes the same call.
        MultiME.classLoaded("qi");
    }

    public final byte summarize(Vector vector)
    {
        return 0;
    }

    /**
     * Returns 1 when the command belongs to the sell flow, even if it is then ignored, and 0 so
     * that other handlers can try it.
     */
    public final byte handleCommand(String cmd)
    {
        int i, j;
        if(cmd.startsWith("sellsure"))//售卖确认
        {
            MainCanvas5.dispatchMessage(sellSpec);
            MainCanvas5.world.activeWindow = null;
            return 1;
        }
        if(cmd.startsWith("sellback"))//售卖返回
        {
            if(!MainCanvas5.world.dialogs.contains(sellWindow))
                MainCanvas5.world.dialogs.addElement(sellWindow);
            return 1;
        }
        if(cmd.startsWith("sells "))//售卖命令
        {
            if(cmd.equals("sells ?"))
            {
                MainCanvas5.world.dialogs.removeElement(sellWindow);
                MainCanvas5.world.activeWindow = null;
                return 1;
            }
            //最后一个字符: a:全部  n:输入数量  x:取消  o:确定
            char cmdType = cmd.charAt(cmd.length() - 1);
            // 32 is a space: for "sells 42 a" the id is the text from index 6 up to the last
            // space, which is 42.
            int itemId = Integer.parseInt(cmd.substring(6, cmd.lastIndexOf(32)));

            if(cmdType == 'a')//全部, all
            {
                requireCount = false;
                setCount(itemId, -1);
            }
            else if(cmdType == 'n')//输入数量, num
            {
                // The prompt answers with "selln <id> <number>", which is handled below.
                String inputCommand = "<input(num)(x:\033selln " + itemId + " )>请输入数量：";
                MainCanvas5.messageQueue.addElement(inputCommand);
            }
            else if(cmdType == 'x')//取消
            {
                requireCount = false;
                setCount(itemId, 0);
            }
            else if(cmdType == 'o')//确定
                showSellConfirm();

            return 1;
        }
        if(cmd.startsWith("selln "))//数字输入后的返回
        {
            i = cmd.lastIndexOf(32);
            j = Integer.parseInt(cmd.substring(6, i));
            int count = 0;
            // A reply with nothing after the last space changes nothing; an unparsable number
            // leaves count at 0, which setCount then rejects because requireCount is set.
            if(i < cmd.length() - 1)
            {
                if(cmd.endsWith("back"))
                    return 1;
                try
                {
                    count = Integer.parseInt(cmd.substring(i + 1));
                }
                catch(Exception exception)
                {
                }
                requireCount = true;//数量来自数字输入
                setCount(j, count);
            }
            return 1;
        }
        if(cmd.startsWith("sell"))//无效的售卖命令
        {
            return 1;
        }
        return 0;
    }

    public final void parseMenu(String menuString)
    {
        int strLength = menuString.indexOf(">");
        // Scans the (...) options between index 5 and the first '>'; when no further ')' exists,
        // indexOf gives -1, i becomes 0 and the loop stops.
        for(int i = 5; i > 0 && i < strLength; i = menuString.indexOf(")", i) + 1)
            if(menuString.startsWith("(x:", i))
            {
                menuPrefix = menuString.substring(i + 3, menuString.indexOf(')', i));
            }
            else if(menuString.startsWith("(c:", i))
            {
                menuCommands = menuString.substring(i, menuString.indexOf(')', i) + 1);
            }
            else if(menuString.startsWith("(h:", i))
                title = menuString.substring(i + 3, menuString.indexOf(')', i));

        if(menuCommands != null)
        {
            // Rebuilds the menu so every choice sends "sells ...", keeping the text after '>' as
            // the item list.
            menuString = "<menu(x:\033sells )" + commandPrefix + menuCommands + ">" + menuString.substring(strLength + 1);
            sellWindow = MainCanvas5.world.openMenu(menuString, true);
            itemIds = new int[(strLength = sellWindow.items.size() - sellWindow.headerCount)];
            counts = new int[strLength];
            int m;
            for(int l = 0; l < strLength; l++)
            {
                MenuItem6 item;
                m = (item = (MenuItem6)sellWindow.items.elementAt(sellWindow.headerCount + l)).code.indexOf('.') + 1;
                // Inserts a tab-wrapped marker after the first '.', whose third character after
                // the dot starts as '6', and appends "\030z", which showSellConfirm later cuts
                // off.
                item.code = item.code.substring(0, m) + "\t\00164\t" + item.code.substring(m) + "\030z";
                item.width += 16;
                // Each item label must be an integer id, otherwise parseInt throws.
                itemIds[l] = Integer.parseInt(item.label);
            }
        }
        if(menuPrefix == null)
            menuPrefix = "sell ";
    }
    /**
     * 设置物品的售卖数量并更新菜单项的显示
     * @param who 物品ID
     * @param whatever 数量, -1为全部
     */
    private void setCount(int who, int whatever)
    {
        //数字输入得到的数量不能为0
        if(!requireCount || whatever != 0)
        {
            // Only the first item with a matching id is updated.
            for(int i = 0; i < itemIds.length; i++)
            {
                if(who != itemIds[i])
                    continue;
                counts[i] = whatever;
                MenuItem6 sellItem = (MenuItem6)sellWindow.items.elementAt(sellWindow.headerCount + i);
                //.后第3个字符是parseMenu插入的颜色代码: 数量为0时为'6', 否则为'3'
                StringBuffer sellStringBuffer;
                (sellStringBuffer = new StringBuffer(sellItem.code)).setCharAt(sellItem.code.indexOf('.') + 3, whatever == 0 ? '6' : '3');
                sellItem.code = sellStringBuffer.toString();
                break;
            }

        }
        else
            MainCanvas5.messageQueue.addElement("<pmg>输入数量不正确，请重新输入！");
        // The window is put back in the dialogs whether or not the count was accepted, so the menu
        // reappears after an input prompt.
        if(!MainCanvas5.world.dialogs.contains(sellWindow))
            MainCanvas5.world.dialogs.addElement(sellWindow);
    }
    /**
     * 显示出售信息，包括商品名称，数量及命令.
     */
    private void showSellConfirm()
    {
        String news;
        if(title == null)
            news = "<pmg(c:[\033sellsure]{ok}确定|[\033sellback]{del}返回)>您要卖出以下物品:\032";
        else
            news = "<pmg(c:[\033sellsure]{ok}确定|[\033sellback]{del}返回)>" + title + ":\032";
        StringBuffer sb = new StringBuffer(news);
        StringBuffer whatever = new StringBuffer(menuPrefix);
        int i = 0;
        // Example: with menuPrefix "sell ", id 12 at 3 and id 15 at -1, sellSpec becomes "sell
        // 12,3;15,-1" once the final ';' is removed at the end.
        for(int k = 0; k < itemIds.length; k++)
        {
            if(counts[k] != 0)
            {
                MenuItem6 item;
                int j;
                // The name shown is the code up to the \030 suffix added by parseMenu; without
                // that suffix the whole code is used.
                if((j = (item = (MenuItem6)sellWindow.items.elementAt(sellWindow.headerCount + k)).code.indexOf('\030')) > 0)
                    sb.append(item.code.substring(0, j));
                else
                    sb.append(item.code);
                sb.append(" ");
                if(counts[k] < 0)
                    sb.append("全部");
                else
                    sb.append(counts[k]);
                sb.append("\032");
                whatever.append(itemIds[k]);
                whatever.append(",");
                whatever.append(counts[k]);
                whatever.append(";");
                i = 1;
            }
        }

        // When no count is nonzero, the item list is replaced by a prompt to choose again, keeping
        // the same confirm and back buttons.
        if(i == 0)
        {
            sb.delete(0, sb.length());
            sb.append("<pmg(c:[\033sellsure]{ok}确定|[\033sellback]{del}返回)>您选择物品的数量为0,请重新选择");
        }
        MainCanvas5.messageQueue.addElement(sb.toString());
        whatever.deleteCharAt(whatever.length() - 1);
        sellSpec = whatever.toString();
    }

    public final int getSpriteIndex(int subType)
    {
        // Passes the sub-type through unchanged as the sprite index.
        return subType;
    }

    public final int[] translateIds(int ids[])
    {
        return null;
    }

    public final void draw(Graphics g)
    {
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("qi");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

}
