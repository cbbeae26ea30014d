package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class LevelSelectMenu implements RenderSource
{
	/**
	 * Counts paints of the level list, since drawLevelList adds 1 each time; up and down presses
	 * in getSpriteIndex and every refreshRows reset it to 0.
	 */
	public int animTicks;
	/**
	 * Filled from the "(c:" section of the hints part by GameWorld.parseSection; draw passes
	 * elements 1 and 3 to the bottom bar and leaves the bar out while this is null.
	 */
	public String[] hint;
	public Image background;
	private final String spec;              // card sections of the specification string
	private String title;                   // title bar text
	public static int rowHeight;            // row spacing: basePad = MainCanvas5.fontHeight + 3
	private static int basePad;             // line height used for padding and rows
	private int availHeight;                // height of the content area
	private String[] levelKeys;             // group keys of the level table
	private int[] rowEnds;                  // cumulative row-end indices [0..n-1]
	private String[] leftLabels;            // left column labels of the level table
	private String[] rightLabels;           // right column labels of the level table
	private MenuItem6[] leftTexts;          // roll text for left column items
	private MenuItem6[] rightTexts;         // roll text for right column items
	private int cardOffset;                 // horizontal scroll when many cards
	private int cardIndex;                  // 0..visibleCards-1: highlighted column
	private int visibleCards;               // columns that fit on screen
	private final String[] itemNames;       // card names: each card section up to its first +
	private int cardWidth;                  // pixel width per card column
	private String[] rowItems;              // +-split tokens from the highlighted card
	public static int levelColors[];        // stat bar fill colours
	/**
	 * scrollTop is the global row shown at the top of the list and stays within
	 * firstRow..lastRow-visibleRows+1; selected is relative to it, 0..visibleRows-1, so the
	 * highlighted global row is scrollTop + selected.
	 */
	private int scrollTop, selected;
	private int firstRow, lastRow;               // visible range of selectable rows (global indices)
	private int visibleRows;                // number of rows that fit on screen
	private int contentY;                   // Y position for column headers
	/**
	 * refreshRows clears preview, and drawCard then rebuilds both fields from the card group's
	 * first right-column value.
	 */
	private SpriteSequence preview = null;
	private int[] previewIds = null;
	/**
	 * Horizontal strip of 13-pixel-wide stat icons; drawStatIcon shows one cell by shifting the
	 * strip left under a clip.
	 */
	public Image cardImage;
	public Image nameCap;
	public Image nameTile;
	public Image cornerImage;
	public static int cardBorderColors[];
	public Image levelBack;
	/**
	 * Strip of 7x9 glyph cells, digits first, that drawDigits windows the same way.
	 */
	public Image digitImages;
	/**
	 * Written by drawCard on each paint; translateIds hit-tests the tab strip against it, so
	 * before the first card paint the strip is tested at y 0.
	 */
	public int panelY;
/**
 * Order matters: the images and the hints part (which sets title) must be ready, and the level
 * table parsed, before refreshRows, which reads nameCap, title, levelKeys and rowEnds. The spec
 * needs '{' before '}', and each card section needs a '+'.
 */
public LevelSelectMenu(String spec)   {
               // Writes the shared MainCanvas5.screenHeight for every reader of it; content then
               // ends 30 pixels above the bottom, at availHeight 229.
               MainCanvas5.screenHeight = 259;
              this.availHeight = MainCanvas5.screenHeight - 30;
              this.nameCap = MainCanvas5.loadImage("nameback1");
              this.nameTile = MainCanvas5.loadImage("nameback2");
              this.levelBack = MainCanvas5.loadImage("levelback");
              this.cardImage = MainCanvas5.loadImage("card");
              this.digitImages = MainCanvas5.loadImage("num2");
              this.cornerImage = MainCanvas5.loadImage("corner2");
              int openBrace = spec.indexOf("{");
              int closeBrace = spec.indexOf("}");
              this.parseHints(spec.substring(0, openBrace));
              this.parseLevels(spec.substring(openBrace + 1, closeBrace));
              this.spec = spec.substring(closeBrace + 1);
              // The name of each card is the text before its first '+', which is also the first
              // token refreshRows gets when it splits the same section on '+'.
              String[] itemNames = Tokenizer4.split(this.spec, "\u001e");
              this.itemNames = new String[itemNames.length];
              int i = 0;
              while (i < this.itemNames.length) {
                  this.itemNames[i] = itemNames[i].substring(0, itemNames[i].indexOf("+"));
                  ++i;
              }
              this.cardOffset = 0;
              this.cardIndex = 0;
              this.refreshRows();
              this.cardWidth = MainCanvas5.titleWidth + 12;
              // Tabs start at x 94 and take cardWidth+1 each. Example: screenWidth 240 and
              // titleWidth 40 give cardWidth 52 and (240-94)/53 = 2 visible cards, capped at the
              // number of cards.
              this.visibleCards = (MainCanvas5.screenWidth - 94) / (this.cardWidth + 1);
              this.visibleCards = ((this.visibleCards > this.itemNames.length) ? this.itemNames.length : this.visibleCards);
}
	/**
	 * dst is a point with x in dst[0]: the keypad check runs first, then the left and right
	 * buttons become the -6 and -7 cases of getSpriteIndex, then the card tab strip. A null dst
	 * does nothing, and the result is always null.
	 */
	public int[] translateIds(int[] dst)   {
		if (dst != null) {
			if (MainCanvas5.handleKeypadTouch(this))
				return null;
			if (MainCanvas5.isLeftButtonHit(dst))   {
				this.getSpriteIndex(-6);
			} else if (MainCanvas5.isRightButtonHit(dst))   {
				this.getSpriteIndex(-7);
			} else if (MainCanvas5.isInsideRect(dst, 84, this.panelY, (this.cardWidth + 1) * this.visibleCards + 20, basePad + 4))   {
						if (dst[0] < 94) {
							if (cardOffset > 0)
								getSpriteIndex('4');
						} else if (dst[0] >= 94 + (cardWidth + 1) * visibleCards) {
							if (cardOffset + visibleCards < itemNames.length)
								getSpriteIndex('6');
						} else {
							// Picks the tab under x. Example: cardWidth 52 and x 150 give
							// (150-94)/53 = 1, the second visible tab; refreshRows then rebuilds
							// the rows for card cardOffset+1.
							cardIndex = (dst[0] - 94) / (cardWidth + 1);
							refreshRows();
						}
			}
		}
		return null;
	}
/**
 * Maps the key through MainCanvas5.toGameAction; 1, 6, 2 and 5 are the MIDP Canvas UP, DOWN, LEFT
 * and RIGHT values. Always returns 0.
 */
public int getSpriteIndex(int action)   {
               switch (MainCanvas5.toGameAction(action)) {
            case 1: {
                if (this.selected > 0) {
                       --this.selected;
                } else if (this.scrollTop > this.firstRow) {
                       --this.scrollTop;
               }
                // Reset on every up or down press, even one that moves nothing.
                this.animTicks = 0;
                break;
            }
            case 6: {
                if (this.selected < this.visibleRows - 1) {
                       ++this.selected;
                } else if (this.scrollTop + this.visibleRows - 1 < this.lastRow) {
                       ++this.scrollTop;
               }
                this.animTicks = 0;
                break;
            }
            case 2: {
                if (this.cardIndex > 0) {
                       --this.cardIndex;
                } else if (this.cardOffset > 0) {
                       --this.cardOffset;
                } else {
                       // Wraps from the first card to the last. Example: with 5 cards and 2
                       // visible, cardIndex 1 and cardOffset 3 highlight card 4.
                       this.cardIndex = this.visibleCards - 1;
                       this.cardOffset = this.itemNames.length - this.visibleCards;
               }
                this.refreshRows();
                break;
            }
            // The -6 case steps forward like RIGHT, wrapping from the last card back to the first.
            case 5:
            case -6: {
                if (this.cardIndex < this.visibleCards - 1) {
                      ++this.cardIndex;
                } else if (this.cardOffset + this.visibleCards < this.itemNames.length) {
                      ++this.cardOffset;
                } else {
               this.cardOffset = 0;
                       this.cardIndex = 0;
               }
                this.refreshRows();
                break;
            }
            case -7: {
                // The -7 case closes the menu by removing it from the world's dialog list.
                MainCanvas5.world.dialogs.removeElement(this);
                break;
            }
        }
               return 0;
}
	
	/**
	 * Adds nothing to the renderables vector and returns 0.
	 */
	public byte summarize(Vector renderables)   {
               return 0;
}
	/** Paints the menu. */
	public void draw(Graphics g)
	{
		g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);

		// Draw background image
		if (background != null)
			g.drawImage(background, 0, 0, 0);

		// Draw tiled background pattern
		MainCanvas5.instance.drawTiledImage(g, "touc", 0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);

		// Title bar
		int titleHeight = 0;
		if (title != null)
		{
			titleHeight += drawTitleBar(g, titleHeight);
		}

		// Content starts after title
		int y = titleHeight + 5;

		// Paints each token of the highlighted card in order, advancing y by rowHeightFor; tokens
		// of height 0 take no space.
		for (int i = 0; i < rowItems.length; i++) {
			drawRow(g, rowItems[i], y);
			y += rowHeightFor(rowItems[i]);
		}
		drawFrame(g);

		if (hint != null) {
			MainCanvas5.instance.drawBottomBar(g, hint[1], hint[3], false);
		}
	}
	/**
	 * Scans only between the "<" marker (skipping it and four more characters) and the first ">"
	 * for the sections "(c:", "(x:" and "(title:"; 41 is the character code of ')'. An "(x:"
	 * section is read past, but its text is not kept.
	 */
	private void parseHints(String spec)   {
               int indexR = 4;
               int indexL;
           indexL = spec.indexOf("<") + indexR + 1;
              int _indexR = spec.indexOf(">");
           // The loop ends when indexL reaches the ">", or when no further ')' exists, because
           // indexOf then returns -1 and indexL becomes 0.
           while (indexL > 0) {
          if (indexL >= _indexR) {
                      break;
          }
          if (spec.startsWith("(c:", indexL)) {
                  String string = spec.substring(indexL + 3, indexL = spec.indexOf(41, indexL));
                      int l = string.indexOf("|");
              if (l > 0) {
                 // A '|' that is not followed by '[' stays in the first piece and the split moves
                 // to the next '|': "a|b|c" splits into "a|b" and "c", while "a|[b" splits into
                 // "a" and "[b".
                 if (l < string.length() - 1 && string.charAt(l + 1) != (char)'[') {
                            l = string.indexOf("|", l + 1);
                 }
                      this.hint = GameWorld.parseSection(string.substring(0, l), string.substring(l + 1));
              } else {
                      // With no '|', or one in first position, the whole text is the first
                      // argument and the second is empty.
                      this.hint = GameWorld.parseSection(string, "");
              }
          } else {
                 if (spec.startsWith("(x:", indexL)) {
                        String string = spec.substring(indexL + 3, indexL = spec.indexOf(41, indexL));
               } else if (spec.startsWith("(title:", indexL)) {
                 indexL += ("(title:").length();
                        this.title = spec.substring(indexL, indexL = spec.indexOf(41, indexL));
               }
          }
          // After a matched section indexL sits on its ')', so this steps just past it;
          // unrecognised text is skipped to after the next ')'.
          indexL = 1 + spec.indexOf(41, indexL);
      }
}

	/** Parses the level table: groups of a key followed by label:value pairs, split into left/right columns. */
	private void parseLevels(String spec)   {
               String[] strings = Tokenizer4.split(spec, "\u001c");
              int length = strings.length;
              this.rowEnds = new int[length];
              this.levelKeys  = new String[length];
              String[][] aStrings = new String[length][];
              int i = 0;
              int rowEnd = 0;
              while (i < aStrings.length) {
              int index = strings[i].indexOf("\u001d");
                       this.levelKeys[i] = strings[i].substring(0, index);
                  aStrings[i] = LevelSelectMenu.splitPairs(strings[i].substring(index + 1), "\u001d", ":");
                      // rowEnds holds exclusive cumulative ends. Example: groups of 3 and 2 pairs
                      // give rowEnds {3, 5}, so the second group owns global rows 3 and 4 and the
                      // label arrays get 5 slots.
                      rowEnd += aStrings[i].length / 2;
                      this.rowEnds[i] = rowEnd;
                  ++i;
              }
              int i1 = this.rowEnds[length - 1];
              this.leftLabels = new String[i1];
              this.rightLabels = new String[i1];
              // splitPairs returns labels in its first half and values in its second, so each half
              // is copied into leftLabels and rightLabels at the group's starting row: 0 here,
              // rowEnds[n-1] in the loop below.
              System.arraycopy(aStrings[0], 0, this.leftLabels, 0, aStrings[0].length >> 1);
              System.arraycopy(aStrings[0], aStrings[0].length >> 1, this.rightLabels, 0, aStrings[0].length >> 1);
              int n = 1;
              while (n < aStrings.length) {
                System.arraycopy(aStrings[n], 0, this.leftLabels, this.rowEnds[n - 1], aStrings[n].length >> 1);
                  System.arraycopy(aStrings[n], aStrings[n].length >> 1, this.rightLabels, this.rowEnds[n - 1], aStrings[n].length >> 1);
                  ++n;
              }
              this.leftTexts = new MenuItem6[this.leftLabels.length];
              this.rightTexts = new MenuItem6[this.rightLabels.length];
              int ii = 0;
              while (ii < this.leftLabels.length) {
                      this.leftTexts[ii] = new MenuItem6();
                      this.leftTexts[ii].setText(this.leftLabels[ii], 0, 1000, '0', '0');
                  // Left texts get a fixed 82-pixel width and right texts the screen width minus
                  // 120; drawLevelList compares each text's measured width with these limits.
                  this.leftTexts[ii].availWidth = 82;
                  ++ii;
              }
              int iii = 0;
              while (iii < this.rightLabels.length) {
                      this.rightTexts[iii] = new MenuItem6();
                      this.rightTexts[iii].setText(this.rightLabels[iii], 0, 1000, '0', '0');
                  this.rightTexts[iii].availWidth = MainCanvas5.screenWidth - 28 - 92;
                  ++iii;
              }
}

	/** Rebuilds rows for the current card selection. */
	private void refreshRows()   {
               // The card section is split again from spec on each call; s counts among all cards,
               // not only the visible ones.
               int s = this.cardIndex + this.cardOffset;
              String[] strings = Tokenizer4.split(this.spec, "\u001e");
              String string = strings[s];
              // contentY starts below a basePad band, plus the title cap when there is a title,
              // and grows by every token's height, giving the top of the level list.
              this.contentY = 2 + this.basePad;
             if (this.title != null) {
                      this.contentY += this.nameCap.getHeight();
             }
              this.rowItems = Tokenizer4.split(string, "+");
              int i = 0;
              while (i < this.rowItems.length) {
                      this.contentY += this.rowHeightFor(this.rowItems[i]);
                  ++i;
              }
              // The last '+' token names the group listed below the card; it must be a level key,
              // because lastRowOf indexes rowEnds with the lookup result.
              string = this.rowItems[this.rowItems.length - 1];
              this.selected = 0;
              this.firstRow = this.firstRowOf(string);
              this.lastRow = this.lastRowOf(string);
              this.scrollTop = this.firstRow;
              // Example: basePad 15, a 20-pixel title cap and one 'B' token give contentY
              // 2+15+20+90 = 127, so (229-127)/15 = 6 rows fit, capped at the group's row count.
              int n = (this.availHeight - this.contentY) / LevelSelectMenu.rowHeight;
              this.visibleRows = ((n > this.lastRow - this.firstRow + 1) ? this.lastRow - this.firstRow + 1 : n);
              // Clearing preview makes the next drawCard parse the new card's sprite ids.
              this.preview = null;
              this.animTicks = 0;
}

	/** Returns pixel height of a single row token. */
private int rowHeightFor(String token)   {
               // Unknown tokens, including a card's name when it is not a key, take no space. 'G'
               // and 'O' groups take one basePad per row and 'B' the 90-pixel card box; other keys
               // such as 'M' take 0, because drawLevelList places itself at contentY.
               int n = firstRowOf(token);
              if (n == -1) {
                      return 0;
              }
              switch (token.charAt(0)) {
                      case 'G':
                      case 'O': {
                              return (lastRowOf(token) - n + 1) * basePad;
                      }
                      case 'B': {
                              return 90;
                      }
                      default: {
                              return 0;
                      }
              }
}

	/** Draws one row token at the given y. */
	private void drawRow(Graphics g, String token, int startY)   {
               // Only 'M' (the level list, drawn at contentY rather than startY) and 'B' (the card
               // panel at startY) produce output; index is the first global row of the token's
               // group.
               int index = this.firstRowOf(token);
              if (index == -1) {
                      return;
              }
              this.lastRowOf(token);
              switch (token.charAt(0)) {
                      case 'M': {
                              this.drawLevelList(g);
                              break;
                      }
                      case 'B': {
                              this.drawCard(g, startY, index);
                              break;
                      }
              }
}

	/** Draws the card panel: preview sprite, label, card tabs and three stat bars. */
	
	private void drawCard(Graphics g, int startY, int index)   {
               // The 'B' group supplies five consecutive right-column values starting at index:
               // sprite ids, a caption, and three "current/maximum" stat values.
               g.setColor(16777215);
             g.drawRect(2, startY, 88, 90);
               g.drawImage(this.levelBack, 4, startY + 90, 36);
              // Anchor 40 is BOTTOM|RIGHT, so the outlined caption sits at the lower right of the
              // 88x90 box, over the levelBack image anchored BOTTOM|LEFT (36).
              LevelSelectMenu.drawOutlinedText(g, this.rightLabels[index + 1], 84, startY + 90, 16777215, 16723759, 40);
              if (this.preview == null) {
                  // Empty entries in the comma list stay 0. The sprite is fetched on the first
                  // paint after refreshRows and drawn from the next paint on, with frameCount >> 1
                  // advancing the animation every second frame.
                  String[] strings = Tokenizer4.split(this.rightLabels[index], ",");
                      this.previewIds = new int[strings.length];
                  int i = 0;
                  while (i < this.previewIds.length) {
                      if (strings[i].length() > 0) {
                             this.previewIds[i] = Integer.parseInt(strings[i]);
                      }
                      ++i;
                  }
                      this.preview = Actor.getSprite(this.previewIds[0]);
              } else {
                  this.preview.draw(g, this.previewIds, 46, startY + 90 - 28, 1, MainCanvas5.frameCount >> 1);
              }
              // Resets the clip left by the sprite draw before the tabs are painted.
              g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
              this.drawCardTabs(g, 94, startY);
            int n = startY;
            // Records the tab row top for the hit test in translateIds.
            this.panelY = n;
                int n1 = n + this.basePad;
              int n2 = 0;
              while (n2 < 3) {
                    // Stat bars 0, 1 and 2 start basePad+25 pixels below the panel top and sit 11
                    // pixels apart.
                    this.drawStatBar(g, this.rightLabels[index + 2 + n2], 94, n1 + 25, n2);
                  n1 += 11;
                  ++n2;
              }
}

	/** Draws the left/right label columns with 2-column rounded rects. */
	
	private void drawLevelList(Graphics g)   {
               // Each visible row gets three nested rounded rectangles 1 pixel apart; only the
               // middle one changes colour for the selected row.
               int y = this.contentY + 3;
              int n = MainCanvas5.screenWidth - 92 - 20;
              int n2 = 0;
              while (n2 < this.visibleRows) {
                   g.setColor(263172);
                   g.drawRoundRect(94, y, n, rowHeight - 1, 14, 14);
              g.setColor(n2 != this.selected ? 8421504 : 16185078);
             g.drawRoundRect(95, y + 1, n - 2, rowHeight - 2 - 1, 12, 12);
                   g.setColor(263172);
                   g.drawRoundRect(96, y + 2, n - 4, rowHeight - 4 - 1, 10, 10);
                   y += rowHeight;
                  ++n2;
              }
              y = this.contentY + 6;
              int ii = 0;
              while (ii < this.visibleRows) {
               g.setColor(ii != this.selected ? 10591659 : 16777215);
               // Row ii shows global row scrollTop+ii. The last argument is true only for the
               // selected row when its text is wider than its column (82 pixels on the left).
               this.leftTexts[this.scrollTop + ii].draw(g, 48, 5, y - 3, ii == this.selected && this.leftTexts[this.scrollTop + ii].width > 82);
                  int n3 = this.rightTexts[this.scrollTop + ii].width;
                      // Right-aligns the value 20 pixels from the screen edge, but never left of x
                      // 99. Example: screenWidth 240 and width 60 give x 160; width 150 would give
                      // 70, so 99 is used.
                      int n4 = MainCanvas5.screenWidth - 20 - n3 > 99 ? MainCanvas5.screenWidth - 20 - n3 : 99;
                      this.rightTexts[this.scrollTop + ii].draw(g, 48, n4, y - 3, ii == this.selected && n3 > this.rightTexts[this.scrollTop + ii].availWidth);
                   y += rowHeight;
                  ++ii;
              }
              g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
             // The scrollbar appears only when the group has more rows than fit; its position is
             // the selected row counted from firstRow.
             if (this.firstRow + this.visibleRows < this.lastRow + 1) {
                     MainCanvas5.drawScrollbar(g, MainCanvas5.screenWidth - 11, this.contentY, y - this.contentY, this.lastRow - this.firstRow + 1, this.scrollTop + this.selected - this.firstRow);
              }
              ++this.animTicks;
}

	/** Draws the content-area frame. */
	
	private void drawFrame(Graphics g)   {
               // Outlines the area from just below the title cap down to availHeight, even when
               // there is no title.
               g.setColor(10141126);
              g.drawRect(1, this.nameCap.getHeight() + 1, MainCanvas5.screenWidth - 2, this.availHeight - this.nameCap.getHeight() - 1);
}
	/** Draws the card name tabs with scroll arrows; returns the tab height. */
	
	private int drawCardTabs(Graphics g, int left, int top)   {
                 // Tabs are drawn left to right, each cardWidth+1 wide. The highlighted tab uses
                 // the shared MainCanvas5 corner image and button colours, and it is one pixel
                 // taller with its text one pixel lower than the others.
                 int n = left;
                     int n2 = 0;
                     while (n2 < this.visibleCards) {
                         if (n2 != this.cardIndex) {
                             LevelSelectMenu.drawFramedImage(g, this.cornerImage, 4210493, LevelSelectMenu.cardBorderColors, n, top + 1, this.cardWidth, this.basePad + 3);
                             g.setColor(9540761);
                             g.drawString(this.itemNames[this.cardOffset + n2], n + 6, top + 6, 20);
                         } else {
                           LevelSelectMenu.drawFramedImage(g, MainCanvas5.cornerImage, 0, MainCanvas5.buttonColors, n, top + 1, this.cardWidth, this.basePad + 4);
                           g.setColor(16777215);
                           g.drawString(this.itemNames[this.cardOffset + n2], n + 6, top + 7, 20);
                         }
                         n += this.cardWidth + 1;
                         ++n2;
                     }
                     // drawFramedImage leaves the clip on the last tab, so the clip is reset
                     // before the arrows.
                     g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
                     // frameCount & 3 cycles through 0..3 and moves both arrows outward by up to 3
                     // pixels. The left arrow shows only when cards are hidden to the left, and
                     // the mirrored right one (transform 2, Sprite.TRANS_MIRROR) only when more
                     // cards lie to the right.
                     int i = MainCanvas5.frameCount & 3;
                         if (this.cardOffset > 0) {
                             g.drawImage(MainCanvas5.cardImage, left - i, top + 10, 24);
                         }
                         if (this.cardOffset + this.visibleCards < this.itemNames.length) {
                             g.drawRegion(MainCanvas5.cardImage, 0, 0, MainCanvas5.cardImage.getWidth(), MainCanvas5.cardImage.getHeight(), 2, n + i, top + 10, 20);
                       }
                       g.setColor(2700610);
                       g.drawLine(left, top + 1 + this.basePad + 4, n, top + 1 + this.basePad + 4);
                     // Returns the height of an unselected tab; drawCard ignores it.
                     return this.basePad + 3;
}

	/** Returns the global row index of the first cell of a token, or -1. */
	
	private int firstRowOf(String tag)   {
         int i;
         // Group 0 starts at row 0; any other group starts where the previous one ends.
         switch (i = indexOfKey(tag)) {
          case -1: {
                 return -1;
                 }
          case 0: {
                 return 0;
                 }
          default: {
                 return this.rowEnds[i - 1];
                 }
         }
}

	/** Returns the global row index of the last cell of a token. */
	
	private int lastRowOf(String tag)   {
                 int i;
                 i = indexOfKey(tag);
                     // Has no -1 case, so tag must be a level key.
                     return this.rowEnds[i] - 1;
}
	/** Finds the group index for a tag, or -1 if not found. */
	 
	private int indexOfKey(String tag)   {
                 int i = 0;
                 // Linear search; with duplicate keys the first group wins.
                 while (i < this.levelKeys.length) {
                     if (this.levelKeys[i].equals(tag)) {
                         return i;
                     }
                     ++i;
                 }
                 return -1;
}
	/**
	 * Splits text on delim and each part on separator; the first half of the
	 * result holds the keys, the second half the values.
	 */
	
	private static String[] splitPairs(String text, String delim, String separator)   {
               String[] result;
				int height;
              // The result is twice as long as the part count. A part without the separator leaves
              // its key null and puts the whole part in the value half. Example: "a:1" and "b"
              // give {"a", null, "1", "b"}.
              int length = (result = Tokenizer4.split(text, delim)).length;
              int n2 = separator.length();
              String[] items = new String[length << 1];
              int i = 0;
              while (i < length) {
                  height = result[i].indexOf(separator);
                      switch (height) {
                       case -1: {
                                   items[length + i] = result[i];
                                   break;
                           }
                       default: {
                           items[i] = result[i].substring(0, height);
                           items[length + i] = result[i].substring(height + n2);
                           }
                  }
                  ++i;
              }
              return items;
}

public static void staticClinitSuperClone() {
	 // Repeats the static initializer's assignments, so a call recomputes basePad and rowHeight
	 // from the current MainCanvas5.fontHeight and rebuilds the colour tables.
	 MultiME.classLoaded("ra");
	 basePad = MainCanvas5.fontHeight + 3;
	 rowHeight = basePad;
	 int[] frameColors = {263172, 8421504, 263172};
	 levelColors = new int[] { 16711680, 3125742, 16760611 };
	 cardBorderColors = new int[] { 12242898, 5594986, 11121074, 5594986 };
}

public static void staticSuperCleaningRoutine() {
	
}

static {
	MultiME.classLoaded("ra");
	// Row spacing depends on MainCanvas5.fontHeight when the class loads. Example: fontHeight 12
	// gives basePad and rowHeight 15.
	basePad = MainCanvas5.fontHeight + 3;
	rowHeight = basePad;
	int[] frameColors = {263172, 8421504, 263172};
	levelColors = new int[] { 16711680, 3125742, 16760611 };
	cardBorderColors = new int[] { 12242898, 5594986, 11121074, 5594986 };
}

private void drawStatBar(Graphics g, String value, int pillLeft, int pillTop, int type)   {
             // A value containing "N" draws nothing; any other value must hold a '/' between two
             // integers, current then maximum, and a negative current is drawn as 0.
             if (value.indexOf("N") != -1) {
                     return;
             }
              int n2;
             int n = value.indexOf("/");
             int n3 = Integer.parseInt(value.substring(0, n));
             int n4 = Integer.parseInt(value.substring(n + 1));
             if (n3 < 0) {
                     n3 = 0;
             }
             this.drawStatIcon(g, pillLeft, pillTop, type);
           int n1 = pillTop;
                   n1 += 2;
                   g.setColor(16777215);
                   g.drawRect(pillLeft + 2 + 13, n1, 40 + 2, 4);
                   g.setColor(levelColors[type]);
                   if (n4 == 0) {
                           g.fillRect(pillLeft + 3 + 13, n1 + 1, 40 + 1, 3);
                   } else {
                           // The fill scales current into 40 pixels plus 1. Example: "3/4" gives
                           // 3*40/4+1 = 31, and a maximum of 0 fills all 41 pixels.
                           g.fillRect(pillLeft + 3 + 13, n1 + 1, n3 * 40 / n4 + 1, 3);
                   }
                   n2 = pillLeft + 10 + 13 + 40;
                   // The third bar shows only the current value when its maximum is non-zero;
                   // every other bar prints the whole "current/maximum" text.
                   if (type == 2 && n4 != 0) {
                          this.drawDigits(g, n2, n1, value.substring(0, n), 0);
                   } else {
                          this.drawDigits(g, n2, n1, value, 0);
                   }
             // drawDigits leaves a 7x9 clip behind, hence the reset.
             g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
}
	 
private void drawStatIcon(Graphics g, int x, int y, int type)   {
             // Shows the type-th 13x10 cell of cardImage by clipping to the icon box and shifting
             // the image left by 13*type pixels.
             g.setClip(x, y, 13, 10);
             g.drawImage(this.cardImage, x - 13 * type, y, 0);
             g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
}
	 
private void drawDigits(Graphics g, int pillLeft, int pillTop, String string, int row)   {
           int n2;
           // Each character takes a 7-pixel cell: digit d is cell d, '-' is cell 10, '+' and ':'
           // both use cell 11, '/' becomes a black diagonal line, and any other character leaves a
           // blank cell. row picks a 9-pixel band of the strip.
           int n3 = 0;
           while (n3 < string.length()) {
            n2 = string.charAt(n3);
                   g.setClip(pillLeft, pillTop, 7, 9);
                   if (n2 >= (char)'0' && n2 <= (char)'9') {
                       g.drawImage(this.digitImages, pillLeft - 7 * (n2 - (char)'0'), pillTop - 9 * row, 20);
               } else if (n2 == (char)'-') {
                         g.drawImage(this.digitImages, pillLeft - 70, pillTop - 9 * row, 20);
               } else if (n2 == (char)'+') {
                         g.drawImage(this.digitImages, pillLeft - 77, pillTop - 9 * row, 20);
               } else if (n2 == (char)':') {
                         g.drawImage(this.digitImages, pillLeft - 77, pillTop - 9 * row, 20);
               } else if (n2 == (char)'/') {
                         g.setColor(0);
                         g.drawLine(pillLeft, pillTop + 9, pillLeft + 7, pillTop);
               }
               pillLeft += 7;
               ++n3;
           }
}

	/** Draws the title bar; returns its height. */
	private int drawTitleBar(Graphics g, int top)   {
              // Centres the left cap, as many whole tiles as fit, and a mirrored right cap.
              // Example: screenWidth 240, capWidth 30 and tileWidth 16 give 11 tiles and
              // (180-176)/2 = 2 pixels of margin.
              int capWidth = this.nameCap.getWidth();
              int tileWidth = this.nameTile.getWidth();
              int capHeight = this.nameCap.getHeight();
              g.setClip(0, top, MainCanvas5.screenWidth, capHeight);
              int n2 = (MainCanvas5.screenWidth - 2 * capWidth) / tileWidth;
             int pillLeft = 0;
             int _pillLeft = (MainCanvas5.screenWidth - 2 * capWidth - n2 * tileWidth) / 2;
              g.drawImage(this.nameCap, _pillLeft, top, 0);
              pillLeft = _pillLeft + capWidth;
              int n3 = 0;
              while (n3 < n2) {
                  g.drawImage(this.nameTile, pillLeft, top, 0);
                  pillLeft += tileWidth;
                  ++n3;
              }
              g.drawRegion(this.nameCap, 0, 0, this.nameCap.getWidth(), capHeight, 2, pillLeft, top, 0);
              g.setColor(16777215);
              // Anchor 17 is HCENTER|TOP, and the title is centred vertically within the cap.
              g.drawString(this.title, MainCanvas5.screenWidth / 2, (this.nameCap.getHeight() - MainCanvas5.fontHeight) / 2, 17);
              g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
              // The 2 extra pixels separate the bar from the content below it in draw.
              return capHeight + 2;
}

	/** Fills a box, draws nested border rectangles and the corner image on both sides. */
	
	private static void drawFramedImage(Graphics g, Image img, int fillColor, int[] borderColors, int x, int y, int w, int h)   {
               // Border i is inset i pixels at the sides and top but keeps height h, so its bottom
               // edge falls on row y+i+h, outside the clip, which leaves the tab open at the
               // bottom.
               g.setClip(x, y, w, h);
               g.setColor(fillColor);
               g.fillRect(x, y, w, h);
           int i = 0;
           while (i < borderColors.length) {
             g.setColor(borderColors[i]);
             g.drawRect(x + i, y + i, w - 2 * i - 1, h);
               ++i;
           }
               // The corner image goes at the top left and its mirror is anchored RIGHT|TOP at the
               // right edge; the clip stays on the box for the caller to reset.
               g.drawImage(img, x, y, 0);
              g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x + w, y, 24);
}

	/** Draws text with a one-pixel outline. */
	private static void drawOutlinedText(Graphics g, String text, int drawX, int drawY, int outlineColor, int fillColor, int anchor)   {
               // Draws the text at all nine offsets from -1 to 1, centre included, in the outline
               // colour, then once in the fill colour on top, which leaves a 1-pixel outline.
               g.setColor(outlineColor);
              int n = -1;
              while (n <= 1) {
               int n2 = -1;
              while (n2 <= 1) {
                  g.drawString(text, drawX + n, drawY + n2, anchor);
                      ++n2;
               }
                  ++n;
              }
             g.setColor(fillColor);
             g.drawString(text, drawX, drawY, anchor);
}
}
