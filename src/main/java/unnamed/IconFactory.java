package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 地图与战斗中的角色; 静态部分缓存 .spt / .img
public final class IconFactory
{
  public static Hashtable sprites;
  public static Hashtable sheets;
  public static KeyValueStore2 intros;

  public int id;
  public int spriteId = -1;
  public int[] animFrames;
  public byte animState;
  public int actionId;
  public int cellX;
  public int cellY;
  public int targetX;
  public int targetY;
  public int tileX;
  public int tileY;
  public boolean active;
  public boolean turnPending;
  public String[] nameLabels;
  public int[] labelColors = new int[] {16777215, 16776960};
  public int spriteHeight;
  public int spriteWidth;
  public short shadowSprite = -1;
  public byte altFrame;
  public byte labelOffset;
  public MenuItem3[] bubbles;
  public String extraText;
  public String speech;
  public String tag;

  public int x;
  public int y;
  public int homeX;
  public int homeY;
  public int restoreFrame;
  public byte animFrame;
  public int stepX;
  public int stepY;
  public int side;
  public boolean enemy;
  public boolean selected;
  public boolean visible;
  public int hpCurrent;
  public int hpMax;
  public int hpDelta;
  public int hitTimer;
  public int bubbleTimer;
  public int bubbleX = -1;
  public int bubbleY;
  public int effectType = -1;
  public int effectParam;

  static
  {
    MultiME.classLoaded("gs");
    sprites = new Hashtable();
    sheets = new Hashtable();
    intros = new KeyValueStore2();
  }

  public static Animation getSprite(int id)
  {
    Integer key = new Integer(id);
    Animation sprite = (Animation)sprites.get(key);
    if (sprite == null && (sprite = GameCanvas3.loadSprite(id)) != null)
      sprites.put(key, sprite);
    return sprite;
  }

  public static SpriteSheet2 getSheet(int id)
  {
    Integer key = new Integer(id);
    SpriteSheet2 set = (SpriteSheet2)sheets.get(key);
    if (set == null && (set = GameCanvas3.loadImageSet(id)) != null)
      sheets.put(key, set);
    return set;
  }

  // <r>intros id:text\036id:text...
  public static void parseIntros(String command)
  {
    TextUtil.begin(command, 10, "\036");
    String entry;
    while ((entry = TextUtil.nextToken()) != null) {
      int colon = entry.indexOf(':');
      if (colon > 0)
        intros.put(entry.substring(0, colon), entry.substring(colon + 1));
    }
  }

  // 名字, 玩家(id<1000)可带 "称号:名字"
  public final void setText(String text, int id)
  {
    this.nameLabels = new String[2];
    int colon = text.indexOf(':');
    if (id < 1000 && colon >= 0) {
      if (colon > 0)
        this.nameLabels[1] = text.substring(0, colon);
      this.nameLabels[0] = text.substring(colon + 1);
    } else {
      this.nameLabels[0] = text;
    }
  }

  public final void setBubble(String text)
  {
    this.bubbleX = -1;
    this.bubbles = new MenuItem3[2];
    this.bubbles[0] = new MenuItem3();
    int pos = this.bubbles[0].wrap(text, 0, 100, '0', '0');
    if (pos < text.length()) {
      this.bubbles[1] = new MenuItem3();
      this.bubbles[1].wrap(text, pos, 100, '0', '0');
    }
  }

  public final String interact()
  {
    if (this.speech != null)
      return this.speech;
    return (String)intros.get("" + this.id, GameCanvas3.tick);
  }

  // 每帧调用: 站定时走路径 (extraText, 每字一个方向) 的下一步; 未到目标格时返回 2
  public final int update(StoryMap scene)
  {
    if (this.cellX == this.targetX && this.cellY == this.targetY && this.extraText != null && this.extraText.length() > 0) {
      int direction = this.extraText.charAt(0) - '0';
      this.extraText = this.extraText.substring(1);
      perform(direction, scene, false, false, true);
    }
    if (this.cellX != this.targetX || this.cellY != this.targetY)
      return 2;
    return 0;
  }

  // 按方向走一格 (1 上, 6 下, 2 左, 5 右): 先问前方的角色和机关
  public final void perform(int direction, StoryMap scene, boolean checkMap, boolean held, boolean silent)
  {
    this.actionId = direction;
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
      int trigger = scene.getZoneValue(x, y, direction);
      if (trigger != 0) {
        GameCanvas3.inputLocked = true;
        GameCanvas3.sendCommand("t l " + trigger);
      }
    }
    this.targetX = x;
    this.targetY = y;
  }

  // 战斗中头顶的状态图标
  public final void drawAt(Graphics g, int x, int y)
  {
    GameCanvas3.instance.drawIcon(g, x, y - 16, this.effectParam);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("gs");
    sprites = new Hashtable();
    sheets = new Hashtable();
    intros = new KeyValueStore2();
  }

  public static void staticSuperCleaningRoutine()
  {
    sprites = null;
    sheets = null;
    intros = null;
  }
}
