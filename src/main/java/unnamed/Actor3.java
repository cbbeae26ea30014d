package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 地图与战斗中的角色 (G6); 静态部分缓存 .spt / .img
public final class Actor3
{
  public static Hashtable sprites;
  public static Hashtable frameSets;
  public static StringMap2 intros;

  public short id;
  public int spriteId = -1;
  public int[] parts;
  public byte direction;
  public int lastDirection;
  public int posX;
  public int posY;
  public int targetX;
  public int targetY;
  public int tileX;
  public int tileY;
  public boolean visible;
  public boolean randomTurn;
  public String[] nameLines;
  public int[] nameColors = new int[] {16777215, 16776960};
  public int height;
  public int width;
  public short effectId = -1;
  public byte effectDirection;
  public byte effectOffset;
  public MenuItem4[] speechLines;
  public String pendingActions;
  public String npcInfo;
  public String groupName;

  public int x;
  public int y;
  public int homeX;
  public int homeY;
  public int restFrame;
  public byte pose;
  public int stepX;
  public int stepY;
  public int side;
  public boolean away;
  public boolean selected;
  public int hp;
  public int maxHp;
  public int pendingHp;
  public int flashTimer;
  public int bubbleTimer;
  public int bubbleX = -1;
  public int bubbleY;
  public int animType = -1;
  public int animParam;

  static
  {
    MultiME.classLoaded("in");
    sprites = new Hashtable();
    frameSets = new Hashtable();
    intros = new StringMap2();
  }

  public static SpriteFrame spriteFor(int id)
  {
    Integer key = new Integer(id);
    SpriteFrame sprite = (SpriteFrame)sprites.get(key);
    if (sprite == null && (sprite = MainCanvas2.loadSprite(id)) != null)
      sprites.put(key, sprite);
    return sprite;
  }

  public static ImageFrames getFrame(int id)
  {
    Integer key = new Integer(id);
    ImageFrames frames = (ImageFrames)frameSets.get(key);
    if (frames == null && (frames = MainCanvas2.loadAnimation(id)) != null)
      frameSets.put(key, frames);
    return frames;
  }

  // <r>intros id:text\036id:text...
  public static void setIntros(String command)
  {
    TextUtil2.setSource(command, 10, "\036");
    String entry;
    while ((entry = TextUtil2.nextToken()) != null) {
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
  public final void setEmotion(String text)
  {
    this.bubbleX = -1;
    this.speechLines = new MenuItem4[2];
    this.speechLines[0] = new MenuItem4();
    int pos = this.speechLines[0].setText(text, 0, 100, '0', '0');
    if (pos < text.length()) {
      this.speechLines[1] = new MenuItem4();
      this.speechLines[1].setText(text, pos, 100, '0', '0');
    }
  }

  public final String getTalkText()
  {
    if (this.npcInfo != null)
      return this.npcInfo;
    return (String)intros.get("" + this.id, MainCanvas2.tick);
  }

  // 每帧调用: 到达目标格后取下一步 (pendingActions 中的方向); 未到目标格时返回 2
  public final int update(MapScene7 scene)
  {
    if (this.posX == this.targetX && this.posY == this.targetY && this.pendingActions != null && this.pendingActions.length() > 0) {
      int action = this.pendingActions.charAt(0) - '0';
      this.pendingActions = this.pendingActions.substring(1);
      walk(action, scene, false, false, true);
    }
    if (this.posX != this.targetX || this.posY != this.targetY)
      return 2;
    return 0;
  }

  // 按方向走一格 (1 上, 6 下, 2 左, 5 右): 先问前方的角色和机关
  public final void walk(int action, MapScene7 scene, boolean checkMap, boolean held, boolean silent)
  {
    this.lastDirection = action;
    int x = this.posX;
    int y = this.posY;
    if (action == 1)
      y -= 2;
    else if (action == 6)
      y += 2;
    else if (action == 2)
      x -= 2;
    else if (action == 5)
      x += 2;
    if (x < 0 || y < 0 || x > (scene.mapWidth - 1) * 2 || y > (scene.mapHeight - 1) * 2)
      return;
    if (checkMap) {
      if (scene.talkAt(x, y))
        return;
      int target = scene.portalAt(x, y, action);
      if (target != 0) {
        MainCanvas2.paused = true;
        MainCanvas2.sendCommand("t l " + target);
      }
    }
    this.targetX = x;
    this.targetY = y;
  }

  // 战斗中头顶的状态图标
  public final void drawEffect(Graphics g, int x, int y)
  {
    MainCanvas2.instance.drawIcon(g, x, y - 16, this.animParam);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("in");
    sprites = new Hashtable();
    frameSets = new Hashtable();
    intros = new StringMap2();
  }

  public static void staticSuperCleaningRoutine()
  {
    sprites = null;
    frameSets = null;
    intros = null;
  }
}
