package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 地图与战斗中的角色; 静态部分缓存 .spt / .img
public final class Actor4
{
  public static Hashtable sprites;
  public static Hashtable bitmaps;
  public static KeyValueStore4 intros;

  // 地图: 坐标以半格计 (posX = cellX * 2 时站在格上)
  public short id;
  public short spriteId = -1;
  public int[] labels;
  public byte direction;
  public int lastDirection;
  public int posX;
  public int posY;
  public int targetX;
  public int targetY;
  public int cellX;
  public int cellY;
  public boolean visible;
  public boolean turning;
  public String[] nameLines;
  public int[] nameColors = new int[] {16777215, 16776960};
  public int height;
  public int width;
  public short overheadSpriteId = -1;
  public byte overheadFrame;
  public byte overheadOffsetX;
  public ListItem[] speechLines;
  public String path;
  public String npcScript;
  public String group;

  // 战斗: posX/posY 为屏幕坐标
  public byte facing;
  public int side;
  public int homeX;
  public int homeY;
  public byte pose;
  public int restPose;
  public int stepX;
  public int stepY;
  public boolean dead;
  public boolean selected;
  public int hp;
  public int mp;
  public int damageSum;
  public int damageTimer;
  public int bubbleTimer;
  public int bubbleX = -1;
  public int bubbleY;
  public int effectState = -1;
  public int effectId;

  static
  {
    MultiME.classLoaded("md");
    sprites = new Hashtable();
    bitmaps = new Hashtable();
    intros = new KeyValueStore4();
  }

  public static Sprite3 getSprite(int id)
  {
    Integer key = new Integer(id);
    Sprite3 sprite = (Sprite3)sprites.get(key);
    if (sprite == null && (sprite = GameCore.loadSprite(id)) != null)
      sprites.put(key, sprite);
    return sprite;
  }

  public static Bitmap getBitmap(int id)
  {
    Integer key = new Integer(id);
    Bitmap bitmap = (Bitmap)bitmaps.get(key);
    if (bitmap == null && (bitmap = GameCore.loadBitmap(id)) != null)
      bitmaps.put(key, bitmap);
    return bitmap;
  }

  // <r>intros id:text\036id:text...
  public static void loadIntros(String command)
  {
    StringUtil.initTokenizer(command, 10, "\036");
    String entry;
    while ((entry = StringUtil.nextToken()) != null) {
      int colon = entry.indexOf(':');
      if (colon > 0)
        intros.put(entry.substring(0, colon), entry.substring(colon + 1));
    }
  }

  // 名字, 玩家(id<1000)可带 "称号:名字"
  public final void setName(String text, int id)
  {
    this.nameLines = new String[2];
    int colon = text.indexOf(':');
    if (id < 1000 && colon >= 0) {
      if (colon > 0)
        this.nameLines[1] = text.substring(0, colon);
      this.nameLines[0] = text.substring(colon + 1);
    } else {
      this.nameLines[0] = text;
    }
  }

  // 头顶的说话气泡, 最多两行
  public final void setBubble(String text)
  {
    this.bubbleX = -1;
    this.speechLines = new ListItem[2];
    this.speechLines[0] = new ListItem();
    int pos = this.speechLines[0].setText(text, 0, 100, '0', '0');
    if (pos < text.length()) {
      this.speechLines[1] = new ListItem();
      this.speechLines[1].setText(text, pos, 100, '0', '0');
    }
  }

  public final String getTalkText()
  {
    if (this.npcScript != null)
      return this.npcScript;
    return (String)intros.get("" + this.id, GameCore.tick);
  }

  // 每帧调用: 到达目标格后按 path 中的方向继续走; 未到目标格时返回 2
  public final int update(MapScene5 scene)
  {
    if (this.posX == this.targetX && this.posY == this.targetY && this.path != null && this.path.length() > 0) {
      int step = this.path.charAt(0) - '0';
      this.path = this.path.substring(1);
      walk(step, scene, false, false, true);
    }
    if (this.posX != this.targetX || this.posY != this.targetY)
      return 2;
    return 0;
  }

  // 按方向走一格 (1 上, 6 下, 2 左, 5 右): 先问前方的角色和机关
  public final void walk(int direction, MapScene5 scene, boolean checkMap, boolean held, boolean silent)
  {
    this.lastDirection = direction;
    int x = this.posX;
    int y = this.posY;
    if (direction == 1)
      y -= 2;
    else if (direction == 6)
      y += 2;
    else if (direction == 2)
      x -= 2;
    else if (direction == 5)
      x += 2;
    if (x < 0 || y < 0 || x > (scene.mapWidth - 1) * 2 || y > (scene.mapHeight - 1) * 2)
      return;
    if (checkMap) {
      if (scene.interactAt(x, y))
        return;
      int trigger = scene.getTriggerAt(x, y, direction);
      if (trigger != 0) {
        GameCore.inputLocked = true;
        GameCore.sendCommand("t l " + trigger);
      }
    }
    this.targetX = x;
    this.targetY = y;
  }

  // 战斗中头顶的状态图标
  public final void drawEffect(Graphics g, int x, int y)
  {
    GameCore.instance.drawIcon(g, x, y - 16, this.effectId);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("md");
    sprites = new Hashtable();
    bitmaps = new Hashtable();
    intros = new KeyValueStore4();
  }

  public static void staticSuperCleaningRoutine()
  {
    sprites = null;
    bitmaps = null;
    intros = null;
  }
}
