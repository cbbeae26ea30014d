package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SellHandler2 implements Renderer2 {

    private MenuList2 panel;
    public int[] itemIds;
    public int[] itemCounts;
    public String titleText;
    public String sellResult;
    public String commandPrefix;
    public String commandList;
    public String ownerName;
    private boolean flag;

    static
    {
        MultiME.classLoaded("hh");
    }

    public final byte choose(Vector vvector)
    {
        return 0;
    }

    public final byte handleCommand(String s)
    {
        if(s.startsWith("sellsure"))
        {
            GameCanvas3.sendCommand(sellResult);
            GameCanvas3.uiLayer.pendingSale = null;
            return 1;
        }
        if(s.startsWith("sellback"))
        {
            if(!GameCanvas3.uiLayer.layers.contains(panel))
            {
                GameCanvas3.uiLayer.layers.addElement(panel);
            }
            return 1;
        }
        if(s.startsWith("sells "))
        {
            if(s.equals("sells ?"))
            {
                GameCanvas3.uiLayer.layers.removeElement(panel);
                GameCanvas3.uiLayer.pendingSale = null;
                return 1;
            }
            char c = s.charAt(s.length() - 1);
            int i = Integer.parseInt(s.substring(6, s.lastIndexOf(' ')));
            if(c == 'a')
            {
                flag = false;
                setQuantity(i, -1);
            } else
            if(c == 'n')
            {
                GameCanvas3.pendingMessages.addElement("<input(num)(x:\033selln " + i + " )>请输入数量：");
            } else
            if(c == 'x')
            {
                flag = false;
                setQuantity(i, 0);
            } else
            if(c == 'o')
            {
                confirmSale();
            }
            return 1;
        }
        if(s.startsWith("selln "))
        {
            int j = s.lastIndexOf(' ');
            int k = Integer.parseInt(s.substring(6, j));
            int l = 0;
            if(j < s.length() - 1 && !s.endsWith("back"))
            {
                try
                {
                    l = Integer.parseInt(s.substring(j + 1));
                }
                catch(Exception exception) { }
                flag = true;
                setQuantity(k, l);
            }
            return 1;
        }
        return s.startsWith("sell") ? (byte) 1 : 0;
    }

    public final void showSellMenu(String s)
    {
        int i = s.indexOf(">");
        for(int j = 5; j > 0 && j < i;)
        {
            if(s.startsWith("(x:", j))
            {
                titleText = s.substring(j + 3, s.indexOf((char) 41, j));
            } else
            if(s.startsWith("(c:", j))
            {
                commandList = s.substring(j, s.indexOf((char) 41, j) + 1);
            } else
            if(s.startsWith("(h:", j))
            {
                ownerName = s.substring(j + 3, s.indexOf((char) 41, j));
            }
            j = s.indexOf(")", j) + 1;
        }

        if(commandList != null)
        {
            String s1 = "<menu(x:\033sells )" + commandPrefix + commandList + ">" + s.substring(i + 1);
            panel = GameCanvas3.uiLayer.openPanel(s1, true);
            int k = panel.items.size() - panel.fixedCount;
            itemIds = new int[k];
            itemCounts = new int[k];
            for(int l = 0; l < k; l++)
            {
                MenuItem3 menuItem3;
                int i1 = (menuItem3 = (MenuItem3)panel.items.elementAt(panel.fixedCount + l)).rawText.indexOf('.') + 1;
                // The character three places after '.' marks the selection state ('6' unselected, '3' selected)
                menuItem3.rawText = menuItem3.rawText.substring(0, i1) + "\t\u000164\t" + menuItem3.rawText.substring(i1) + "\030z";
                menuItem3.width += 16;
                itemIds[l] = Integer.parseInt(menuItem3.text);
            }

        }
        if(titleText == null)
        {
            titleText = "sell ";
        }
    }

    private void setQuantity(int i, int j)
    {
        if(!flag || j != 0)
        {
            for(int k = 0; k < itemIds.length; k++)
            {
                if(i != itemIds[k])
                {
                    continue;
                }
                itemCounts[k] = j;
                MenuItem3 menuItem3 = (MenuItem3)panel.items.elementAt(panel.fixedCount + k);
                StringBuffer stringbuffer = new StringBuffer(menuItem3.rawText);
                stringbuffer.setCharAt(menuItem3.rawText.indexOf('.') + 3, j != 0 ? '3' : '6');
                menuItem3.rawText = stringbuffer.toString();
                break;
            }

        } else
        {
            GameCanvas3.pendingMessages.addElement("<pmg>输入数量不正确，请重新输入！");
        }
        if(!GameCanvas3.uiLayer.layers.contains(panel))
        {
            GameCanvas3.uiLayer.layers.addElement(panel);
        }
    }

    private void confirmSale()
    {
        String s;
        if(ownerName == null)
        {
            s = "<pmg(c:[\033sellsure]{ok}确定|[\033sellback]{del}返回)>您要卖出以下物品:\032";
        } else
        {
            s = "<pmg(c:[\033sellsure]{ok}确定|[\033sellback]{del}返回)>" + ownerName + ":\032";
        }
        StringBuffer stringbuffer = new StringBuffer(s);
        StringBuffer stringbuffer1 = new StringBuffer(titleText);
        boolean flag1 = false;
        for(int i = 0; i < itemIds.length; i++)
        {
            if(itemCounts[i] == 0)
            {
                continue;
            }
            MenuItem3 menuItem3;
            int k;
            if((k = (menuItem3 = (MenuItem3)panel.items.elementAt(panel.fixedCount + i)).rawText.indexOf('\030')) > 0)
            {
                stringbuffer.append(menuItem3.rawText.substring(0, k));
            } else
            {
                stringbuffer.append(menuItem3.rawText);
            }
            stringbuffer.append(" ");
            if(itemCounts[i] < 0)
            {
                stringbuffer.append("全部");
            } else
            {
                stringbuffer.append(itemCounts[i]);
            }
            stringbuffer.append("\032");
            stringbuffer1.append(itemIds[i]);
            stringbuffer1.append(",");
            stringbuffer1.append(itemCounts[i]);
            stringbuffer1.append(";");
            flag1 = true;
        }

        if(!flag1)
        {
            stringbuffer.delete(0, stringbuffer.length());
            stringbuffer.append("<pmg(c:[\033sellsure]{ok}确定|[\033sellback]{del}返回)>您选择物品的数量为0,请重新选择");
        }
        GameCanvas3.pendingMessages.addElement(stringbuffer.toString());
        stringbuffer1.deleteCharAt(stringbuffer1.length() - 1);
        sellResult = stringbuffer1.toString();
    }

    public final int lookup(int i)
    {
        return i;
    }

    public final int[] transform(int ai[])
    {
        return null;
    }

    public final void draw(Graphics g)
    {
    }


    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("hh");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

}
