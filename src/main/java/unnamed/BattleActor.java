package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 角色: 登录界面的角色, 地图上的玩家与NPC, 战斗中的一方; 静态部分缓存 .spt 精灵与 .img 图块集
public final class BattleActor
{
  public static Hashtable sprites;
  public static Hashtable sheets;

  public short actorId;             // the server's id: players below 1000, NPCs from 1000
  public short spriteId = -1;
  public int[] frames;              // the image of each part the sprite names by index
  public String[] names;            // name, and the title of a player
  public int[] nameColors = new int[] {16777215, 16776960};
  public Object tag;
  public boolean initialized;       // placed where it can be drawn
  public byte direction;            // the sprite action it faces with
  public byte pose;
  public int restPose;
  public int x;
  public int y;
  public int homeX;
  public int homeY;
  public int tileX;                 // on the map: the tile it stands on or walks to
  public int tileY;
  public int stepX;
  public int stepY;
  public int side;
  public boolean dead;
  public boolean targeted;
  public boolean visible;
  public int spriteHeight;
  public int spriteWidth;
  public int hpBar;
  public int mpBar;
  public int hitTicks;
  public int pendingDamage;
  public ChatMessage[] speech;
  public int bubbleTicks;
  public int bubbleX = -1;
  public int bubbleY;
  public int effectType = -1;
  public int effectValue;

  static
  {
    MultiME.classLoaded("ki");
    sprites = new Hashtable();
    sheets = new Hashtable();
  }

  public static SpriteAnimation loadSprite(int id)
  {
    Integer key = new Integer(id);
    SpriteAnimation sprite = (SpriteAnimation)sprites.get(key);
    if (sprite == null && (sprite = MainCanvas3.loadSprite(id)) != null)
      sprites.put(key, sprite);
    return sprite;
  }

  public static SpriteSheet4 getSheet(int id)
  {
    Integer key = new Integer(id);
    SpriteSheet4 sheet = (SpriteSheet4)sheets.get(key);
    if (sheet == null && (sheet = MainCanvas3.loadImageSet(id)) != null)
      sheets.put(key, sheet);
    return sheet;
  }

  // 名字, 玩家(id<1000)可带 "称号:名字"
  public final void setText(String text, int id)
  {
    this.names = new String[2];
    int colon = text.indexOf(':');
    if (id < 1000 && colon >= 0) {
      if (colon > 0)
        this.names[1] = text.substring(0, colon);
      this.names[0] = text.substring(colon + 1);
    } else {
      this.names[0] = text;
    }
  }

  // 说话气泡, 至多两行
  public final void setEmotion(String text)
  {
    this.bubbleX = -1;
    this.speech = new ChatMessage[2];
    this.speech[0] = new ChatMessage();
    int pos = this.speech[0].layout(text, 0, 100, '0', '0');
    if (pos < text.length()) {
      this.speech[1] = new ChatMessage();
      this.speech[1].layout(text, pos, 100, '0', '0');
    }
  }

  // 战斗中头顶的状态图标
  public final void drawEffect(Graphics g, int x, int y)
  {
    MainCanvas3.instance.drawCell(g, x, y - 16, this.effectValue);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ki");
    sprites = new Hashtable();
    sheets = new Hashtable();
  }

  public static void staticSuperCleaningRoutine()
  {
    sprites = null;
    sheets = null;
  }
}
