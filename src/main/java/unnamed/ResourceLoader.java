package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 地图与战斗中的角色; 静态部分缓存 .spt / .img
public final class ResourceLoader
{
  public static Hashtable sprites;
  public static Hashtable frameSets;
  public static KeyValueStore intros;

  public short npcId;
  public short spriteId = -1;
  public int[] frameData;
  public byte facing;
  public int actionCode;
  public int gridX;
  public int gridY;
  public int targetGridX;
  public int targetGridY;
  public int tileX;
  public int tileY;
  public boolean placed;
  public boolean turnPending;
  public String[] labelLines;
  public int[] textColors = new int[] {16777215, 16776960};
  public int bodyHeight;
  public int spriteWidth;
  public short iconId = -1;
  public byte frameOverride;
  public byte labelOffsetX;
  public RichText[] speechBubbles;
  public String chatText;
  public String dialogText;
  public String tag;

  public int posX;
  public int posY;
  public int homeX;
  public int homeY;
  public int homeFrame;
  public byte animFrame;
  public int velX;
  public int velY;
  public int side;
  public boolean dead;
  public boolean endFight;
  public boolean needsRedraw;
  public int hp;
  public int maxHp;
  public int hpDelta;
  public int hitTimer;
  public int emoteTimer;
  public int bubbleX = -1;
  public int bubbleY;
  public int effectType = -1;
  public int effectValue;

  static
  {
    MultiME.classLoaded("bh");
    sprites = new Hashtable();
    frameSets = new Hashtable();
    intros = new KeyValueStore();
  }

  public static Sprite getSprite(int id)
  {
    Integer key = new Integer(id);
    Sprite sprite = (Sprite)sprites.get(key);
    if (sprite == null && (sprite = GameCanvas.loadSprite(id)) != null)
      sprites.put(key, sprite);
    return sprite;
  }

  public static FrameSet getFrameSet(int id)
  {
    Integer key = new Integer(id);
    FrameSet set = (FrameSet)frameSets.get(key);
    if (set == null && (set = GameCanvas.loadFrameSet(id)) != null)
      frameSets.put(key, set);
    return set;
  }

  // <r>intros id:text\036id:text...
  public static void parseIntros(String command)
  {
    TextTokenizer.init(command, 10, "\036");
    String entry;
    while ((entry = TextTokenizer.nextToken()) != null) {
      int colon = entry.indexOf(':');
      if (colon > 0)
        intros.put(entry.substring(0, colon), entry.substring(colon + 1));
    }
  }

  // 名字, 玩家(id<1000)可带 "称号:名字"
  public final void setLabel(String text, int id)
  {
    this.labelLines = new String[2];
    int colon = text.indexOf(':');
    if (id < 1000 && colon >= 0) {
      if (colon > 0)
        this.labelLines[1] = text.substring(0, colon);
      this.labelLines[0] = text.substring(colon + 1);
    } else {
      this.labelLines[0] = text;
    }
  }

  public final void setEmote(String text)
  {
    this.bubbleX = -1;
    this.speechBubbles = new RichText[2];
    this.speechBubbles[0] = new RichText();
    int pos = this.speechBubbles[0].formatText(text, 0, 100, '0', '0');
    if (pos < text.length()) {
      this.speechBubbles[1] = new RichText();
      this.speechBubbles[1].formatText(text, pos, 100, '0', '0');
    }
  }

  public final String interact()
  {
    if (this.dialogText != null)
      return this.dialogText;
    return (String)intros.get("" + this.npcId, GameCanvas.frameCounter);
  }

  // 每帧调用: 说话气泡计时; 未到目标格时返回 2
  public final int advance(MapScene2 scene)
  {
    if (this.speechBubbles != null && --this.emoteTimer <= 0)
      this.speechBubbles = null;
    if (this.speechBubbles == null && this.chatText != null && this.chatText.length() > 0) {
      setEmote(this.chatText);
      this.chatText = "";
      this.emoteTimer = 30;
    }
    if (this.gridX != this.targetGridX || this.gridY != this.targetGridY)
      return 2;
    return 0;
  }

  // 按方向走一格 (1 上, 6 下, 2 左, 5 右): 先问前方的角色和机关
  public final void applyAction(int direction, MapScene2 scene, boolean checkMap, boolean held, boolean silent)
  {
    this.actionCode = direction;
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
    if (x < 0 || y < 0 || x > (scene.mapCols - 1) * 2 || y > (scene.mapRows - 1) * 2)
      return;
    if (checkMap) {
      if (scene.tryInteractAt(x, y))
        return;
      int trigger = scene.getTileTypeAt(x, y, direction);
      if (trigger != 0) {
        GameCanvas.paused = true;
        GameCanvas.sendCommand("t l " + trigger);
      }
    }
    this.targetGridX = x;
    this.targetGridY = y;
  }

  // 战斗中头顶的状态图标
  public final void draw(Graphics g, int x, int y)
  {
    GameCanvas.instance.drawSlotIcon(g, x, y - 16, this.effectValue);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("bh");
    sprites = new Hashtable();
    frameSets = new Hashtable();
    intros = new KeyValueStore();
  }

  public static void staticSuperCleaningRoutine()
  {
    sprites = null;
    frameSets = null;
    intros = null;
  }
}
