package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 地图与战斗中的角色 (登录界面的角色也是); 静态部分缓存 .spt 精灵与 .img 图块集
public final class Character
{
  public static Hashtable frameSets;
  public static Hashtable sprites;
  public static PropertyMap intros;

  public short id;
  public int spriteId = -1;
  public int[] frameIds;
  public byte facing;
  public String[] labels;
  public int[] colors = new int[] {16777215, 16776960};
  public String key;
  public boolean visible;
  public int spriteHeight;
  public int cullMargin;

  // 地图
  public int actionKind;
  public int cellX;
  public int cellY;
  public int targetX;
  public int targetY;
  public int tileX;
  public int tileY;
  public boolean turning;
  public short iconId = -1;
  public byte iconFrame;
  public byte iconOffsetX;
  public MenuItem2[] bubbles;
  public String dialog;
  public String tag;

  // 战斗
  public int x;
  public int y;
  public int homeX;
  public int homeY;
  public int baseFrame;
  public byte animFrame;
  public int stepX;
  public int stepY;
  public int side;
  public boolean downed;
  public boolean selected;
  public int hp;
  public int mp;
  public int hpDelta;
  public int hitFlash;
  public int speechTime;
  public int speechX = -1;
  public int speechY;
  public int effectType = -1;
  public int effectDelay;

  static
  {
    MultiME.classLoaded("ex");
    frameSets = new Hashtable();
    sprites = new Hashtable();
    intros = new PropertyMap();
  }

  // .spt 精灵 (地图、战斗、登录、提示图标)
  public static FrameSet2 frameSet(int id)
  {
    Integer key = new Integer(id);
    FrameSet2 set = (FrameSet2)frameSets.get(key);
    if (set == null && (set = GameCanvas2.loadSprite(id)) != null)
      frameSets.put(key, set);
    return set;
  }

  // .img 图块集
  public static SpriteSheet getSprite(int id)
  {
    Integer key = new Integer(id);
    SpriteSheet sheet = (SpriteSheet)sprites.get(key);
    if (sheet == null && (sheet = GameCanvas2.loadTiles(id)) != null)
      sprites.put(key, sheet);
    return sheet;
  }

  // <r>intros id:text\036id:text...
  public static void parseIntros(String command)
  {
    Tokenizer2.setSource(command, 10, "\036");
    String entry;
    while ((entry = Tokenizer2.nextToken()) != null) {
      int colon = entry.indexOf(':');
      if (colon > 0)
        intros.put(entry.substring(0, colon), entry.substring(colon + 1));
    }
  }

  // 名字, 玩家(id<1000)可带 "称号:名字"
  public final void setName(String text, int id)
  {
    this.labels = new String[2];
    int colon = text.indexOf(':');
    if (id < 1000 && colon >= 0) {
      if (colon > 0)
        this.labels[1] = text.substring(0, colon);
      this.labels[0] = text.substring(colon + 1);
    } else {
      this.labels[0] = text;
    }
  }

  // 头顶的说话气泡, 最多两行
  public final void setEmotion(String text)
  {
    this.speechX = -1;
    this.bubbles = new MenuItem2[2];
    this.bubbles[0] = new MenuItem2();
    int pos = this.bubbles[0].layout(text, 0, 100, '0', '0');
    if (pos < text.length()) {
      this.bubbles[1] = new MenuItem2();
      this.bubbles[1].layout(text, pos, 100, '0', '0');
    }
  }

  // 与之交谈时显示的话: 服务器给的, 否则是介绍
  public final String takeText()
  {
    if (this.tag != null)
      return this.tag;
    return (String)intros.get("" + this.id, GameCanvas2.tick);
  }

  // 每帧调用: 说话气泡计时; 未到目标格时返回 2
  public final int update(MapScene4 scene)
  {
    if (this.bubbles != null && --this.speechTime <= 0)
      this.bubbles = null;
    if (this.bubbles == null && this.dialog != null && this.dialog.length() > 0) {
      setEmotion(this.dialog);
      this.dialog = "";
      this.speechTime = 30;
    }
    if (this.cellX != this.targetX || this.cellY != this.targetY)
      return 2;
    return 0;
  }

  // 按方向走一格 (1 上, 6 下, 2 左, 5 右): 先问前方的角色和机关
  public final void interact(int direction, MapScene4 scene, boolean checkMap, boolean held, boolean silent)
  {
    this.actionKind = direction;
    int x = this.cellX;
    int y = this.cellY;
    if (direction == 1)
      y -= 2;
    else if (direction == 6)
      y += 2;
    else if (direction == 2)
      x -= 2;
    else if (direction == 5)
      x += 2;
    if (x < 0 || y < 0 || x > (scene.mapCols - 1) * 2 || y > (scene.mapRows - 1) * 2)
      return;
    if (checkMap) {
      if (scene.interactAt(x, y))
        return;
      int trigger = scene.triggerAt(x, y, direction);
      if (trigger != 0) {
        GameCanvas2.inputLocked = true;
        GameCanvas2.sendCommand("t l " + trigger);
      }
    }
    this.targetX = x;
    this.targetY = y;
  }

  // 战斗中头顶的状态图标
  public final void drawEffect(Graphics g, int x, int y)
  {
    GameCanvas2.instance.drawIcon(g, x, y - 16, this.effectDelay);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ex");
    frameSets = new Hashtable();
    sprites = new Hashtable();
    intros = new PropertyMap();
  }

  public static void staticSuperCleaningRoutine()
  {
    frameSets = null;
    sprites = null;
    intros = null;
  }
}
