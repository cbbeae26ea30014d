package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 地图与战斗中的角色; 静态部分缓存 .spt 精灵与 .img 图块集
public final class Actor
{
  public static Hashtable sprites;
  public static Hashtable frameSheets;
  public static KeyValueStore5 intros;

  public short id;
  public short spriteId = -1;
  public int[] parts;
  public byte direction;
  public int walkDirection;
  public int stepX;
  public int stepY;
  public int targetStepX;
  public int targetStepY;
  public int tileX;
  public int tileY;
  public boolean visible;
  public boolean idleTurning;
  public String[] nameLines;
  public int[] nameColors = new int[] {16777215, 16776960};
  public int spriteHeight;
  public int width;
  public short overlaySpriteId = -1;
  public byte overlayDirection;
  public byte overlayOffsetX;
  public MenuItem6[] bubble;
  public String moveQueue;
  public String npcScript;
  public String tag;

  public int x;
  public int y;
  public int homeX;
  public int homeY;
  public int baseFrame;
  public byte frame;
  public int side;
  public boolean summoned;
  public boolean selected;
  public int hp;
  public int mp;
  public int pendingDamage;
  public int hitTimer;
  public int bubbleTicks;
  public int bubbleX = -1;
  public int bubbleY;
  public int effectId = -1;
  public int effectParam;

  static
  {
    MultiME.classLoaded("pt");
    sprites = new Hashtable();
    frameSheets = new Hashtable();
    intros = new KeyValueStore5();
  }

  public static SpriteSequence getSprite(int id)
  {
    Integer key = new Integer(id);
    SpriteSequence sprite = (SpriteSequence)sprites.get(key);
    if (sprite == null && (sprite = MainCanvas5.loadSprite(id)) != null)
      sprites.put(key, sprite);
    return sprite;
  }

  public static SpriteSheet6 createSprite(int id)
  {
    Integer key = new Integer(id);
    SpriteSheet6 sheet = (SpriteSheet6)frameSheets.get(key);
    if (sheet == null && (sheet = MainCanvas5.loadFrameAsset(id)) != null)
      frameSheets.put(key, sheet);
    return sheet;
  }

  // <r>intros id:text\036id:text...
  public static void loadIntros(String command)
  {
    Tokenizer4.begin(command, 10, "\036");
    String entry;
    while ((entry = Tokenizer4.nextToken()) != null) {
      int colon = entry.indexOf(':');
      if (colon > 0)
        intros.put(entry.substring(0, colon), entry.substring(colon + 1));
    }
  }

  // 名字, 玩家(id<1000)可带 "称号:名字"
  public final void setLabel(String text, int id)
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

  public final void setEmotion(String text)
  {
    this.bubbleX = -1;
    this.bubble = new MenuItem6[2];
    this.bubble[0] = new MenuItem6();
    int pos = this.bubble[0].setText(text, 0, 100, '0', '0');
    if (pos < text.length()) {
      this.bubble[1] = new MenuItem6();
      this.bubble[1].setText(text, pos, 100, '0', '0');
    }
  }

  public final String interact()
  {
    if (this.npcScript != null)
      return this.npcScript;
    return (String)intros.get("" + this.id, MainCanvas5.frameCount);
  }

  // 每帧调用: 到达目标格后取移动队列的下一步 (1 上, 6 下, 2 左, 5 右); 未到目标格时返回 2
  public final int update(MapScene6 scene)
  {
    if (this.stepX == this.targetStepX && this.stepY == this.targetStepY && this.moveQueue != null && this.moveQueue.length() > 0) {
      int step = this.moveQueue.charAt(0) - '0';
      this.moveQueue = this.moveQueue.substring(1);
      walk(step, scene, false, false, true);
    }
    if (this.stepX != this.targetStepX || this.stepY != this.targetStepY)
      return 2;
    return 0;
  }

  // 按方向走一格: 先问前方的角色和机关
  public final void walk(int direction, MapScene6 scene, boolean checkMap, boolean held, boolean silent)
  {
    this.walkDirection = direction;
    int x = this.stepX;
    int y = this.stepY;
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
      if (scene.hasTriggerAt(x, y))
        return;
      int trigger = scene.triggerAt(x, y, direction);
      if (trigger != 0) {
        MainCanvas5.inputLocked = true;
        MainCanvas5.dispatchMessage("t l " + trigger);
      }
    }
    this.targetStepX = x;
    this.targetStepY = y;
  }

  // 战斗中头顶的状态图标
  public final void draw(Graphics g, int x, int y)
  {
    MainCanvas5.instance.drawIcon(g, x, y - 16, this.effectParam);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("pt");
    sprites = new Hashtable();
    frameSheets = new Hashtable();
    intros = new KeyValueStore5();
  }

  public static void staticSuperCleaningRoutine()
  {
    sprites = null;
    frameSheets = null;
    intros = null;
  }
}
