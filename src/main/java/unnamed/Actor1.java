package unnamed;

import java.util.Hashtable;

import multime.MultiME;

// G1: an actor on the map and in battle; the static part caches the .spt sprites (Icon) and .img sheets
public final class Actor1
{
  public static Hashtable sprites;
  public static Hashtable sheets;
  public static StringMap intros;

  public short actorType;
  public int actorId = -1;
  public int[] spriteParams;
  public byte facing;
  public int moveDirection;
  public int cellX;
  public int cellY;
  public int targetX;
  public int targetY;
  public int tileX;
  public int tileY;
  public boolean active;
  public boolean turning;
  public String[] nameTexts;
  public int[] nameColors = new int[] {16777215, 16776960};
  public int heightPx;
  public int cullWidth;
  public short iconId = -1;
  public byte shade;
  public byte labelOffset;
  public TextSegment[] bubbles;
  public String extraText;
  public String npcText;
  public String slotKey;

  public int posX;
  public int posY;
  public int homeX;
  public int homeY;
  public byte animFrame;
  public int side;
  public boolean dead;
  public boolean endFight;
  public int hp;
  public int maxHp;
  public int emoteTimer;

  static
  {
    MultiME.classLoaded("o");
    sprites = new Hashtable();
    sheets = new Hashtable();
    intros = new StringMap();
  }

  public static Icon iconOf(int id)
  {
    Integer key = new Integer(id);
    Icon sprite = (Icon)sprites.get(key);
    if (sprite == null && (sprite = GameCore2.loadSprite(id)) != null)
      sprites.put(key, sprite);
    return sprite;
  }

  public static SpriteSheet3 sheetOf(int id)
  {
    Integer key = new Integer(id);
    SpriteSheet3 set = (SpriteSheet3)sheets.get(key);
    if (set == null && (set = GameCore2.loadImageSet(id)) != null)
      sheets.put(key, set);
    return set;
  }

  // <r>intros id:text\036id:text...
  public static void parseIntros(String command)
  {
    Tokenizer.init(command, 10, "\036");
    String entry;
    while ((entry = Tokenizer.nextToken()) != null) {
      int colon = entry.indexOf(':');
      if (colon > 0)
        intros.put(entry.substring(0, colon), entry.substring(colon + 1));
    }
  }

  // 名字, 玩家(id<1000)可带 "称号:名字"
  public final void setName(String text, int id)
  {
    this.nameTexts = new String[2];
    int colon = text.indexOf(':');
    if (id < 1000 && colon >= 0) {
      if (colon > 0)
        this.nameTexts[1] = text.substring(0, colon);
      this.nameTexts[0] = text.substring(colon + 1);
    } else {
      this.nameTexts[0] = text;
    }
  }

  public final void setEmote(String text)
  {
    this.bubbles = new TextSegment[2];
    this.bubbles[0] = new TextSegment();
    int pos = this.bubbles[0].layout(text, 0, 100, '0', '0');
    if (pos < text.length()) {
      this.bubbles[1] = new TextSegment();
      this.bubbles[1].layout(text, pos, 100, '0', '0');
    }
  }

  public final String getDialog()
  {
    if (this.npcText != null)
      return this.npcText;
    return (String)intros.get("" + this.actorType, GameCore2.frameCounter);
  }

  // 每帧调用: 说话气泡计时; 未到目标格时返回 2
  public final int update(MapScene scene)
  {
    if (this.bubbles != null && --this.emoteTimer <= 0)
      this.bubbles = null;
    if (this.bubbles == null && this.extraText != null && this.extraText.length() > 0) {
      setEmote(this.extraText);
      this.extraText = "";
      this.emoteTimer = 30;
    }
    if (this.cellX != this.targetX || this.cellY != this.targetY)
      return 2;
    return 0;
  }

  // 按方向走一格 (1 上, 6 下, 2 左, 5 右): 先问前方的角色和机关
  public final void startEvent(int direction, MapScene scene, boolean checkMap, boolean held, boolean silent)
  {
    this.moveDirection = direction;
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
      if (scene.tryInteract(x, y))
        return;
      int trigger = scene.getCellTrigger(x, y, direction);
      if (trigger != 0) {
        GameCore2.inputLocked = true;
        GameCore2.handleCommand("t l " + trigger);
      }
    }
    this.targetX = x;
    this.targetY = y;
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("o");
    sprites = new Hashtable();
    sheets = new Hashtable();
    intros = new StringMap();
  }

  public static void staticSuperCleaningRoutine()
  {
    sprites = null;
    sheets = null;
    intros = null;
  }
}
