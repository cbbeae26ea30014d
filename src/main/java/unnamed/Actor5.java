package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 地图、战斗和登录画面中的角色; 静态部分缓存 .spt 精灵和 .img 图块集, 以及 NPC 的介绍
public final class Actor5
{
    public static Hashtable sprites;
    public static Hashtable sheets;
    public static StringStore intros;

    public short npcId;
    public int spriteId = -1;
    public int[] spriteArgs;
    public String label;
    public String[] bubbles;
    public int[] bubbleColors = new int[] {16777215, 16776960};
    public boolean visible;
    public int spriteWidth;
    public int spriteHeight;

    // 地图: 半格坐标 tileX/tileY 走向 targetX/targetY, 所在格 posX/posY
    public int tileX;
    public int tileY;
    public int targetX;
    public int targetY;
    public int posX;
    public int posY;
    public byte animFrame;
    public int lastDirection;
    public boolean turnPending;
    public short overlaySprite = -1;
    public byte frameOverride;
    public byte labelOffsetX;
    public String npcText;
    public String pendingText;

    // 说话气泡
    public ListItem9[] tags;
    public int bubbleTimer;
    public int bubbleX = -1;
    public int bubbleY;

    // 战斗
    public int homeX;
    public int homeY;
    public byte facing;
    public byte animMode;
    public int idleAnim;
    public int side;
    public boolean defeated;
    public boolean selected;
    public int hp;
    public int mp;
    public int pendingDamage;
    public int hitTimer;
    public int tweenX;
    public int tweenY;
    public int effectId = -1;
    public int effectArg;

    static
    {
        MultiME.classLoaded("nw");
        sprites = new Hashtable();
        sheets = new Hashtable();
        intros = new StringStore();
    }

    // the .spt sprite with this id, loaded once
    public static SpriteAnimation2 findSprite(int id)
    {
        Integer key = new Integer(id);
        SpriteAnimation2 sprite = (SpriteAnimation2)sprites.get(key);
        if (sprite == null && (sprite = MainCanvas4.loadSpriteSheet(id)) != null) {
            sprites.put(key, sprite);
        }
        return sprite;
    }

    // the .img frame set with this id, loaded once
    public static SpriteSheet5 getSprite(int id)
    {
        Integer key = new Integer(id);
        SpriteSheet5 sheet = (SpriteSheet5)sheets.get(key);
        if (sheet == null && (sheet = MainCanvas4.loadImageSheet(id)) != null) {
            sheets.put(key, sheet);
        }
        return sheet;
    }

    // <r>intros id:text RS id:text ...
    public static void loadIntro(String command)
    {
        TextUtil3.setSource(command, 10, "\u001e");
        String entry;
        while ((entry = TextUtil3.nextToken()) != null) {
            int colon = entry.indexOf(':');
            if (colon > 0) {
                intros.put(entry.substring(0, colon), entry.substring(colon + 1));
            }
        }
    }

    // the name; a player (id below 1000) may carry "title:name"
    public final void setDialog(String text, int id)
    {
        this.bubbles = new String[2];
        int colon = text.indexOf(':');
        if (id < 1000 && colon >= 0) {
            if (colon > 0) {
                this.bubbles[1] = text.substring(0, colon);
            }
            this.bubbles[0] = text.substring(colon + 1);
        } else {
            this.bubbles[0] = text;
        }
    }

    // a speech bubble of up to two lines
    public final void setEmotion(String text)
    {
        this.bubbleX = -1;
        this.tags = new ListItem9[2];
        this.tags[0] = new ListItem9();
        int end = this.tags[0].setText(text, 0, 100, '0', '0');
        if (end < text.length()) {
            this.tags[1] = new ListItem9();
            this.tags[1].setText(text, end, 100, '0', '0');
        }
    }

    // what talking to this NPC shows without asking the server, or null
    public final String interact()
    {
        if (this.npcText != null) {
            return this.npcText;
        }
        return (String)intros.get("" + this.npcId, MainCanvas4.frameCounter);
    }

    // every frame on the map: the speech bubble's time; 2 while the actor is on its way
    public final int update(MapView2 map)
    {
        if (this.tags != null && --this.bubbleTimer <= 0) {
            this.tags = null;
        }
        if (this.tags == null && this.pendingText != null && this.pendingText.length() > 0) {
            setEmotion(this.pendingText);
            this.pendingText = "";
            this.bubbleTimer = 30;
        }
        if (this.tileX != this.targetX || this.tileY != this.targetY) {
            return 2;
        }
        return 0;
    }

    // one tile in a direction (1 up, 6 down, 2 left, 5 right): an NPC there is talked to, a trigger is sent
    public final void triggerAction(int direction, MapView2 map, boolean checkMap, boolean held, boolean silent)
    {
        this.lastDirection = direction;
        int x = this.tileX;
        int y = this.tileY;
        if (direction == 1) {
            y -= 2;
        } else if (direction == 6) {
            y += 2;
        } else if (direction == 2) {
            x -= 2;
        } else if (direction == 5) {
            x += 2;
        }
        if (x < 0 || y < 0 || x > (map.mapWidth - 1) * 2 || y > (map.mapHeight - 1) * 2) {
            return;
        }
        if (checkMap) {
            if (map.checkTapActor(x, y)) {
                return;
            }
            int trigger = map.findTriggerAt(x, y, direction);
            if (trigger != 0) {
                MainCanvas4.inputLocked = true;
                MainCanvas4.sendMessage("t l " + trigger);
            }
        }
        this.targetX = x;
        this.targetY = y;
    }

    // the status icon over a fighter
    public final void draw(Graphics g, int x, int y)
    {
        MainCanvas4.instance.drawIcon(g, x, y - 16, this.effectArg);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("nw");
        sprites = new Hashtable();
        sheets = new Hashtable();
        intros = new StringStore();
    }

    public static void staticSuperCleaningRoutine()
    {
        sprites = null;
        sheets = null;
        intros = null;
    }
}
