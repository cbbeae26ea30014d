package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 地图与战斗中的角色; 静态部分缓存 .spt / .img
public final class Actor2
{
  public static Hashtable sprites;
  public static Hashtable animations;
  public static KeyValueCache3 intros;

  public short id;
  public short spriteId = -1;
  public int[] spriteArgs;
  public byte pose;
  public int direction;
  public int gridX;
  public int gridY;
  public int targetGridX;
  public int targetGridY;
  public int tileX;
  public int tileY;
  public boolean active;
  public boolean turnPending;
  public String[] labelImages;
  public int[] labelColors = new int[] {16777215, 16776960};
  public int spriteHeight;
  public int cullWidth;
  public short iconId = -1;
  public byte iconFrame;
  public byte iconOffsetX;
  public MenuItem[] bubbleTiles;
  public String message;
  public String note;
  public String charId;

  public int x;
  public int y;
  public int homeX;
  public int homeY;
  public int restoreFrame;
  public byte animFrame;
  public int stepX;
  public int stepY;
  public int side;
  public boolean fainted;
  public boolean selected;
  public boolean visible;
  public int hp;
  public int mp;
  public int damage;
  public int textTimer;
  public int bubbleTimer;
  public int overrideX = -1;
  public int overrideY;
  public int effectType = -1;
  public int effectValue;

  static
  {
    MultiME.classLoaded("dc");
    sprites = new Hashtable();
    animations = new Hashtable();
    intros = new KeyValueCache3();
  }

  public static Sprite2 getSprite(int id)
  {
    Integer key = new Integer(id);
    Sprite2 sprite = (Sprite2)sprites.get(key);
    if (sprite == null && (sprite = MainCanvas.loadSprite(id)) != null)
      sprites.put(key, sprite);
    return sprite;
  }

  public static Animation3 getAnimation(int id)
  {
    Integer key = new Integer(id);
    Animation3 set = (Animation3)animations.get(key);
    if (set == null && (set = MainCanvas.loadAnimation(id)) != null)
      animations.put(key, set);
    return set;
  }

  // <r>intros id:text\036id:text...
  public static void parseIntros(String command)
  {
    Util.setSource(command, 10, "\036");
    String entry;
    while ((entry = Util.nextToken()) != null) {
      int colon = entry.indexOf(':');
      if (colon > 0)
        intros.put(entry.substring(0, colon), entry.substring(colon + 1));
    }
  }

  // 名字, 玩家(id<1000)可带 "称号:名字"
  public final void setText(String text, int id)
  {
    this.labelImages = new String[2];
    int colon = text.indexOf(':');
    if (id < 1000 && colon >= 0) {
      if (colon > 0)
        this.labelImages[1] = text.substring(0, colon);
      this.labelImages[0] = text.substring(colon + 1);
    } else {
      this.labelImages[0] = text;
    }
  }

  public final void setEmotion(String text)
  {
    this.overrideX = -1;
    this.bubbleTiles = new MenuItem[2];
    this.bubbleTiles[0] = new MenuItem();
    int pos = this.bubbleTiles[0].init(text, 0, 100, '0', '0');
    if (pos < text.length()) {
      this.bubbleTiles[1] = new MenuItem();
      this.bubbleTiles[1].init(text, pos, 100, '0', '0');
    }
  }

  public final String interact()
  {
    if (this.note != null)
      return this.note;
    return (String)intros.get("" + this.id, MainCanvas.tick);
  }

  // 每帧调用: 说话气泡计时; 未到目标格时返回 2
  public final int tryMove(MapScene3 scene)
  {
    if (this.bubbleTiles != null && --this.bubbleTimer <= 0)
      this.bubbleTiles = null;
    if (this.bubbleTiles == null && this.message != null && this.message.length() > 0) {
      setEmotion(this.message);
      this.message = "";
      this.bubbleTimer = 30;
    }
    if (this.gridX != this.targetGridX || this.gridY != this.targetGridY)
      return 2;
    return 0;
  }

  // 按方向走一格 (1 上, 6 下, 2 左, 5 右): 先问前方的角色和机关
  public final void act(int direction, MapScene3 scene, boolean checkMap, boolean held, boolean silent)
  {
    this.direction = direction;
    int x = this.gridX;
    int y = this.gridY;
    if (direction == 1)
      y -= 2;
    else if (direction == 6)
      y += 2;
    else if (direction == 2)
      x -= 2;
    else if (direction == 5)
      x += 2;
    if (x < 0 || y < 0 || x > (scene.tileCols - 1) * 2 || y > (scene.tileRows - 1) * 2)
      return;
    if (checkMap) {
      if (scene.interactAt(x, y))
        return;
      int trigger = scene.getZoneValue(x, y, direction);
      if (trigger != 0) {
        MainCanvas.inputLocked = true;
        MainCanvas.sendMessage("t l " + trigger);
      }
    }
    this.targetGridX = x;
    this.targetGridY = y;
  }

  // 战斗中头顶的状态图标
  public final void draw(Graphics g, int x, int y)
  {
    MainCanvas.instance.drawIcon(g, x, y - 16, this.effectValue);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("dc");
    sprites = new Hashtable();
    animations = new Hashtable();
    intros = new KeyValueCache3();
  }

  public static void staticSuperCleaningRoutine()
  {
    sprites = null;
    animations = null;
    intros = null;
  }
}
