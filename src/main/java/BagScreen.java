/*
 * Runs the in-game bag panel and the shop. It keeps item counts, five equipped slots and known
 * skills, and draws and handles keys for five modes picked by mode: 0 equipment slots, 1 stats
 * text, 2 skills, 3 items, 4 quest text. A caller sets mode and then calls enterMode, which resets
 * the cursor and fills the static visibleItems list; drawPanel draws the panel and handleBagKey
 * acts on keys. The shop path uses listShopItems or refreshFiltered with drawBuyMenu, drawSellMenu
 * and handleShopKey, where GameScreen.screenState 4 selects buying. Lists scroll through a
 * four-row window kept by cursor and scrollOffset, and item data comes from
 * GameData.itemStatTable: columns 0 to 4 hold stats, 5 the buy price and 6 the sell price.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BagScreen implements UiConstants {
  public static SpriteAnimation bagTitleImage;
  /**
   * Also drawn at cell 0 as the frame behind the icon in the info box.
   */
  public static SpriteAnimation bagTitleImage2;
  /**
   * Ids shown by the current mode: item ids with a non-zero count, skill ids or the shop's ids.
   * cursor indexes into this list.
   */
  public static int[] visibleItems;
  /**
   * Indexes into GameData.questTexts, read by enterMode in mode 4.
   */
  public static int mainTaskText = 0;
  public static int hiddenTaskText = 12;
  public static String separator = " / ";
  private GameScreen game;
  /**
   * Per-skill array. filterNonZero turns its positive entries into the skill list, so an entry
   * above 0 marks a known skill.
   */
  public int[] skillIds;
  public boolean unusedFlag = false;
  /**
   * Read by drawInfoBox, which runs before drawEquipSlots and drawItemList set it, so their change
   * shows on the following drawing.
   */
  private boolean showPortrait = true;
  /**
   * Item id per slot, -1 when empty. Until resetInventory runs, the initial zeros read as item 0
   * in every slot.
   */
  public int[] equippedSlots = new int[5];
  /**
   * Count per item id 0 to 59, capped at 999 by addItem.
   */
  public int[] itemCounts = new int[60];
  /**
   * Index into visibleItems, or the slot number in mode 0. scrollOffset is the first visible row,
   * and moveCursor keeps the cursor within four rows of it.
   */
  public int cursor;
  public int mode;
  public int scrollOffset;
  /**
   * Scratch length set by navigate and moveCursor.
   */
  private int listSize;
  private SpriteAnimation productIcon;
  private SpriteAnimation statIcons;
  private Image gold1Icon;
  private Image gold2Icon;

  /**
   * Loads every image the panel uses. The two title sprites are static, so each new BagScreen
   * replaces them for all instances.
   */
  public BagScreen(GameScreen owner) {
    this.cursor = 0;
    this.mode = 0;
    this.scrollOffset = 0;
    this.game = owner;
    this.productIcon = new SpriteAnimation(GameScreen.loadImage("/images/product.png"), 21, 19);
    bagTitleImage = new SpriteAnimation(GameScreen.loadImage("/images/bagtitle.png"), 25, 13);
    bagTitleImage2 = new SpriteAnimation(GameScreen.loadImage("/images/bagtitle2.png"), 23, 23);
    this.statIcons = new SpriteAnimation(GameScreen.loadImage("/images/gold.png"), 15, 11);
    this.gold1Icon = GameScreen.loadImage("/images/gold1.png");
    this.gold2Icon = GameScreen.loadImage("/images/gold2.png");
  }

  /**
   * Builds eight label lines and hands them to startTalk as one text: two stat pairs joined by
   * separator, three single stats, experience against a threshold, level and money.
   */
  private void buildStatsText() {
    String[] lines = new String[8];
    lines[0] = "\u751f\u547d\uff1a" + GameScreen.battle.stats[0] + separator + GameScreen.battle.stats[2];
    lines[1] = "\u9b54\u6cd5\uff1a" + GameScreen.battle.stats[1] + separator + GameScreen.battle.stats[3];
    lines[2] = "\u7269\u653b\uff1a" + GameScreen.battle.stats[4];
    lines[3] = "\u9b54\u653b\uff1a" + GameScreen.battle.stats[5];
    lines[4] = "\u9632\u5fa1\uff1a" + GameScreen.battle.stats[6];
    // expTable is indexed by level-1, so level must be at least 1. At level 1 the line shows
    // experience against expTable[0].
    lines[5] = "\u7ecf\u9a8c\uff1a" + BattleSystem.experience + separator + GameScreen.battle.expTable[BattleSystem.level - 1];
    lines[6] = "\u7b49\u7ea7\uff1a" + BattleSystem.level;
    // money is the gold balance here, as in tryBuy and sellItem.
    lines[7] = "\u91d1\u5e01\uff1a" + GameScreen.money;
    String text = "";

    // "/n" marks a line break for the text renderer
    for (int i = 0; i < lines.length; ++i) {
      text = text + lines[i] + "/n";
    }

    // Uses the same 115 and 6 arguments as the quest text in enterMode, and both modes draw
    // through drawMessages in drawPanel.
    this.game.startTalk(text, 115, 6);
  }

  /**
   * Draws the panel from fixed coordinates. It fills the background (a 153x174 body plus one-pixel
   * columns at x 42 and 196), copies corner pieces from panelCorner through clip windows, draws
   * three-line borders on the top, bottom and sides, and ends with the divider.
   */
  private void drawPanelFrame(Graphics g, boolean scrollable, int row, int index, int count) {
    g.setColor(13092807);
    g.fillRect(43, 3, 153, 174);
    g.fillRect(42, 37, 1, 107);
    g.fillRect(196, 37, 1, 107);
    // For each corner, a clip window is set and the whole panelCorner image is drawn offset so
    // only the wanted part falls inside the window. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so
    // the right-hand copies are placed by their right edge at x 199.
    g.setClip(40, 1, 19, 36);
    g.drawImage(GameScreen.panelCorner, 40, 1, 20);
    g.setClip(180, 1, 19, 36);
    g.drawImage(GameScreen.panelCorner, 199, 1, 24);
    g.setClip(95, 0, 50, 10);
    g.drawImage(GameScreen.panelCorner, 76, 0, 20);
    // The clip must be reset before the fills, or they would be cut to the last corner window.
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    // Each border is three one-pixel lines: the outer two use one colour and the middle line uses
    // the other.
    g.setColor(6574084);
    g.fillRect(59, 2, 36, 1);
    g.fillRect(59, 4, 36, 1);
    g.fillRect(145, 2, 35, 1);
    g.fillRect(145, 4, 35, 1);
    g.setColor(15576064);
    g.fillRect(59, 3, 36, 1);
    g.fillRect(145, 3, 35, 1);
    g.setClip(40, 144, 19, 36);
    // Bottom pieces come from lower rows of panelCorner. With the clip at y 144 and the image at y
    // 107, rows 37 to 72 of the image show.
    g.drawImage(GameScreen.panelCorner, 40, 107, 20);
    g.setClip(180, 144, 19, 36);
    g.drawImage(GameScreen.panelCorner, 199, 107, 24);
    g.setClip(95, 171, 50, 10);
    g.drawImage(GameScreen.panelCorner, 76, 108, 20);
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    g.setColor(6574084);
    g.fillRect(59, 177, 36, 1);
    g.fillRect(59, 175, 36, 1);
    g.fillRect(145, 177, 35, 1);
    g.fillRect(145, 175, 35, 1);
    g.setColor(15576064);
    g.fillRect(59, 176, 36, 1);
    g.fillRect(145, 176, 35, 1);
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    g.setColor(6574084);
    g.fillRect(39, 37, 1, 107);
    g.fillRect(41, 37, 1, 107);
    g.fillRect(199, 37, 1, 107);
    g.fillRect(197, 37, 1, 107);
    g.setColor(15576064);
    g.fillRect(40, 37, 1, 107);
    g.fillRect(198, 37, 1, 107);
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    this.drawDivider(g);
  }

  /**
   * Draws the money figure 12 pixels above y.
   */
  private void drawGold(Graphics g, int x, int y) {
    this.game.drawNumber(g, GameScreen.money, x, y - 12, 0, 1, true);
  }

  /**
   * Acts on the left soft key for the current mode. Modes 1, 2 and 4 do nothing.
   */
  private void applySelection() {
    switch (this.mode) {
      case 0: {
        // Only a filled slot can be unequipped; the call goes to GameScreen.bag, not to this
        // class's unequipSlot.
        if (this.equippedSlots[this.cursor] >= 0) {
          GameScreen.bag.unequipSlot(this.cursor);
        }

        return;
      }
      case 3: {
        // Guards against an empty list and an entry whose count reached zero. The second test
        // reads visibleItems[cursor], so cursor must lie inside the list.
        if (visibleItems.length <= 0 || this.itemCounts[visibleItems[this.cursor]] <= 0) {
          return;
        }

        // ids below 39 are equipment, the rest are consumables
        if (visibleItems[this.cursor] < 39) {
          this.equipItem(visibleItems[this.cursor]);
        } else {
          this.useItem(visibleItems[this.cursor]);
        }

        // The list is rebuilt only if mode is still 3 after the action, which drops items whose
        // count reached zero; a cursor left past the end steps back onto the last entry.
        if (this.mode != 3) {
          return;
        }

        this.refreshFiltered();
        return;
      }
      default: {
        return;
      }
    }
  }

  /**
   * Charges price times amount only after addItem accepts the items, so a purchase refused by the
   * 999 cap costs nothing. Example: price 30, amount 1 and money 100 pass the check, the count
   * rises by 1 and money drops to 70. With money 20, nothing changes.
   */
  private boolean tryBuy(int itemId, int amount) {
    boolean bought;
    if (GameData.itemStatTable[itemId][5] * amount > GameScreen.money || !this.addItem(itemId, amount)) {
      bought = false;
    } else {
      GameScreen.money -= GameData.itemStatTable[itemId][5] * amount;
      bought = true;
    }
    return bought;
  }

  /**
   * Draws a three-line rule under the title at y 25 to 27, in the border colours. The clip is
   * reset first so the full rule draws whatever clip was set.
   */
  private void drawDivider(Graphics g) {
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    g.setColor(6574084);
    g.fillRect(45, 25, 150, 1);
    g.fillRect(45, 27, 150, 1);
    g.setColor(15576064);
    g.fillRect(45, 26, 150, 1);
  }

  /**
   * Credits the column-6 price per unit and lowers the count, and does nothing for an item whose
   * count is zero. handleShopKey sells one unit at a time, then refreshFiltered drops items that
   * reached zero.
   */
  private void sellItem(int itemId, int amount) {
    if (this.itemCounts[itemId] > 0) {
      GameScreen.money += GameData.itemStatTable[itemId][6] * amount;
      this.itemCounts[itemId] -= amount;
    }

  }

  /**
   * Rows are 26 pixels apart. Each row shows the slot name at x 62 and the equipped item's name,
   * or a fixed text for -1, right-aligned at x 190. The row under the cursor gets the cursor
   * image, its own colour and the item detail.
   */
  private void drawEquipSlots(Graphics g) {
    this.drawPanelFrame(g, false, this.cursor, this.cursor, 5);

    for (int i = 0; i < GameData.categoryNames.length; ++i) {
      if (this.cursor == i) {
        g.drawImage(GameScreen.menu.cursorImage, 41, i * 26 + 34, 20);
        g.setColor(6829083);
      } else {
        g.setColor(24206);
      }

      g.drawString(GameData.categoryNames[i], 62, i * 26 + 32, 20);
      g.drawString(this.equippedSlots[i] < 0 ? "\u65e0" : GameData.itemNames[this.equippedSlots[i]], 190, i * 26 + 32, 24);
      if (i == this.cursor && this.equippedSlots[i] >= 0) {
        this.drawItemDetail(g, this.equippedSlots[i], 0);
      }

      // drawPanel calls drawInfoBox before this, so the flag for the slot under the cursor
      // takes effect on the next repaint.
      if (this.equippedSlots[this.cursor] < 0) {
        this.showPortrait = true;
      } else {
        this.showPortrait = false;
      }
    }

    // The left soft key label 1 shows only when the selected slot holds an item, matching
    // applySelection, which unequips only filled slots.
    if (this.equippedSlots[this.cursor] >= 0) {
      this.game.drawSoftKeys(g, 1, 2);
    } else {
      this.game.drawSoftKeys(g, -1, 2);
    }
  }

  /**
   * Shows the portrait only for an empty list. The detail and an active left soft key appear only
   * when the cursor is inside the list and its item's count is above zero.
   */
  private void drawItemList(Graphics g) {
    if (visibleItems.length == 0) {
      this.showPortrait = true;
    } else {
      this.showPortrait = false;
    }

    this.drawList(g, 0, this.cursor, this.scrollOffset, visibleItems);
    if (this.cursor < visibleItems.length && this.itemCounts[visibleItems[this.cursor]] > 0) {
      this.drawItemDetail(g, visibleItems[this.cursor], 0);
    }

    if (this.cursor < visibleItems.length && visibleItems.length > 0 && this.itemCounts.length > 0) {
      if (this.itemCounts[visibleItems[this.cursor]] == 0) {
        this.game.drawSoftKeys(g, -1, 2);
      } else {
        this.game.drawSoftKeys(g, 1, 2);
      }
    } else {
      this.game.drawSoftKeys(g, -1, 2);
    }
  }

  /**
   * Maps the id to a slot by range: 0-6, 7-14, 15-22, 23-30 and 31-38. Ids of 39 or more keep slot
   * 0, though applySelection passes only ids below 39.
   */
  private boolean equipItem(int itemId) {
    // item id ranges map to the five equipment slots
    int slot = 0;
    if (itemId < 7) {
      slot = 0;
    } else if (itemId < 15) {
      slot = 1;
    } else if (itemId < 23) {
      slot = 2;
    } else if (itemId < 31) {
      slot = 3;
    } else if (itemId < 39) {
      slot = 4;
    }

    // An empty slot takes one unit from the bag; a filled slot returns its old item to the bag
    // first. Example: slot 1 holds 8 and id 10 is equipped, so count[8] rises by 1, slot 1 becomes
    // 10 and count[10] falls by 1.
    if (this.equippedSlots[slot] == -1) {
      this.equippedSlots[slot] = itemId;
      --this.itemCounts[itemId];
    } else {
      ++this.itemCounts[this.equippedSlots[slot]];
      this.equippedSlots[slot] = itemId;
      --this.itemCounts[itemId];
    }

    // Stats are recalculated after every change, and the method always returns true.
    GameScreen.battle.recalcStats();
    return true;
  }

  /**
   * Lists skills with drawList mode 1 and draws the selected skill's icon over the frame cell. The
   * two numbers come from skillValues and skillCosts, indexed by cursor position. From the sixth
   * row on, the first number is fixed: 100 once all three battle events are done, 50 before that.
   * gold2Icon sits at 118 or 110 to follow the three- or two-digit number.
   */
  private void drawSkills(Graphics g) {
    this.drawList(g, 1, this.cursor, this.scrollOffset, visibleItems);
    bagTitleImage2.drawAtCell(g, 11, 288, 0);
    BattleSystem.skillSprite.drawAtCell(g, 11, 288, visibleItems[this.cursor]);
    g.setColor(16777215);
    if (this.cursor < 5) {
      this.statIcons.drawAtCell(g, 75, 294, 2);
      this.game.drawNumber(g, GameData.skillValues[this.cursor], 92, 294, 0, 0, true);
      this.statIcons.drawAtCell(g, 150, 294, 1);
      this.game.drawNumber(g, GameData.skillCosts[this.cursor], 166, 294, 0, 0, true);
    } else {
      this.statIcons.drawAtCell(g, 75, 294, 2);
      if (GameScreen.battle.firstEventDone && GameScreen.battle.secondEventDone && GameScreen.battle.thirdEventDone) {
        this.game.drawNumber(g, 100, 92, 294, 0, 0, true);
        g.drawImage(this.gold2Icon, 118, 294, 0);
      } else {
        this.game.drawNumber(g, 50, 92, 294, 0, 0, true);
        g.drawImage(this.gold2Icon, 110, 294, 0);
      }

      this.statIcons.drawAtCell(g, 150, 294, 1);
      this.game.drawNumber(g, GameData.skillCosts[this.cursor], 166, 294, 0, 0, true);
    }

    // The left soft key is never active here, since applySelection does nothing in mode 2.
    this.game.drawSoftKeys(g, -1, 2);
  }

  /**
   * Returns the slot's item to the bag, marks the slot -1 and recalculates stats. The slot must be
   * filled, because its id is used as an index.
   */
  private boolean unequipSlot(int slot) {
    ++this.itemCounts[this.equippedSlots[slot]];
    this.equippedSlots[slot] = -1;
    GameScreen.battle.recalcStats();
    return true;
  }

  /**
   * Moves one step within visibleItems, stops at both ends and keeps the cursor in the four-row
   * window. Example: moving down from cursor 3 with offset 0 gives cursor 4, and 4-0 is 4, so
   * offset becomes 1 and rows 1 to 4 show. Moving up from cursor 1 with offset 1 gives cursor 0
   * and offset 0.
   */
  private void moveCursor(int direction) {
    if (direction == -1 || direction == 1) {
      // listSize is read again from visibleItems on each move, so a list rebuilt by
      // refreshFiltered takes effect at once.
      this.listSize = visibleItems.length;
      if (direction == -1 && this.cursor > 0) {
        --this.cursor;
        if (this.cursor - this.scrollOffset < 0) {
          --this.scrollOffset;
        }
      } else if (direction == 1 && this.cursor < this.listSize - 1) {
        ++this.cursor;
        if (this.cursor - this.scrollOffset >= 4) {
          ++this.scrollOffset;
        }
      }
    }

  }

  /**
   * Routes up and down by mode. Mode 0 wraps around the slot list, modes 1 and 4 scroll the
   * message text, and modes 2 and 3 move the list cursor without wrapping.
   */
  private void navigate(int direction) {
    this.listSize = 1;
    switch (this.mode) {
      case 0: {
        this.listSize = GameData.categoryNames.length;
        // Adding listSize keeps the value non-negative before %, so with n slots, moving up from 0
        // goes to n-1.
        this.cursor = (this.cursor + direction + this.listSize) % this.listSize;
        break;
      }
      case 1:
      case 4: {
        this.game.scrollMessages(direction);
        break;
      }
      case 2:
      case 3: {
        this.moveCursor(direction);
      }
    }

  }

  /**
   * Draws up to four rows from scrollOffset, 30 pixels apart, in one of three styles. Style 0
   * shows bag items with a positive count and their counts. Style 1 shows skill names centred at x
   * 120, in another colour when stats[1] is below the skill's cost. Style 2 shows shop items with
   * the player's count, even zero.
   */
  public void drawList(Graphics g, int mode, int cursor, int scrollOffset, int[] items) {
    this.drawPanelFrame(g, true, cursor - scrollOffset, cursor, items.length);
    g.setColor(0);

    // at most four rows are visible at once
    for (int i = scrollOffset; i < (items.length - scrollOffset >= 4 ? scrollOffset + 4 : items.length); ++i) {
      if (cursor == i) {
        // The cursor image goes at the cursor's window row, (cursor-scrollOffset)*30+39.
        g.drawImage(GameScreen.menu.cursorImage, 41, (cursor - scrollOffset) * 30 + 39, 20);
        g.setColor(6829083);
      } else {
        g.setColor(24206);
      }

      if (mode == 0 && this.itemCounts[items[i]] > 0) {
        g.drawString(GameData.itemNames[items[i]], 62, (i - scrollOffset) * 30 + 37, 20);
        g.drawString(String.valueOf(this.itemCounts[items[i]]), 190, (i - scrollOffset) * 30 + 32, 24);
      }

      if (mode == 1) {
        if (GameScreen.battle.stats[1] < GameData.skillCosts[items[i]]) {
          g.setColor(2704714);
        }

        g.drawString(GameData.skillNames[items[i]], 120, (i - scrollOffset) * 30 + 37, 17);
      }

      if (mode == 2) {
        g.drawString(GameData.itemNames[items[i]], 62, (i - scrollOffset) * 30 + 37, 20);
        g.drawString(String.valueOf(this.itemCounts[items[i]]), 190, (i - scrollOffset) * 30 + 37, 24);
      }
    }

  }

  /**
   * Returns the indices in [start, end) whose value is above zero, in order. It counts first so
   * the result array has the exact size. Example: {0,3,0,1} over 0 to 4 gives {1,3}, and all zeros
   * give an empty array.
   */
  public int[] filterNonZero(int[] source, int start, int end) {
    int count = 0;

    for (int i = start; i < end; ++i) {
      if (source[i] > 0) {
        ++count;
      }
    }

    int[] result = new int[count];
    int pos = 0;

    while (start < end) {
      if (source[start] > 0) {
        result[pos] = start;
        ++pos;
      }

      ++start;
    }

    return result;
  }

  /**
   * Starts a fresh inventory: all 60 counts zero, all five slots empty (-1) and only skill 0
   * known.
   */
  public void resetInventory() {
    this.itemCounts = null;
    this.itemCounts = new int[60];
    this.equippedSlots = new int[]{-1, -1, -1, -1, -1};
    this.skillIds = new int[]{1, 0, 0, 0, 0, 0};
  }

  /**
   * Buy view: shop rows with the player's counts, the detail with the buy price (showType 1),
   * title cell 6 and the money above.
   */
  public void drawBuyMenu(Graphics g) {
    this.showPortrait = false;
    this.drawList(g, 2, this.cursor, this.scrollOffset, visibleItems);
    if (this.cursor < visibleItems.length) {
      this.drawItemDetail(g, visibleItems[this.cursor], 1);
    }

    this.game.drawSoftKeys(g, 1, 2);
    bagTitleImage.drawAtCell(g, 107, 10, 6);
    this.drawGold(g, 105, 25);
  }

  /**
   * Sell view over the bag: items with a positive count, the detail with the sell price (showType
   * 2) and title cell 5.
   */
  public void drawSellMenu(Graphics g) {
    if (visibleItems.length == 0) {
      this.showPortrait = true;
    } else {
      this.showPortrait = false;
    }

    this.drawList(g, 0, this.cursor, this.scrollOffset, visibleItems);
    if (this.cursor < visibleItems.length) {
      this.drawItemDetail(g, visibleItems[this.cursor], 2);
    }

    this.game.drawSoftKeys(g, 1, 2);
    bagTitleImage.drawAtCell(g, 107, 10, 5);
    this.drawGold(g, 105, 25);
  }

  /**
   * Picks the product icon by id range: 0-38 split into the five equipment ranges, 39-46 icon 5,
   * 47-54 icon 6, 55 to 58 icons 7 to 10 one each, and 59 and up icon 11. It then draws either a
   * special line for ids 46, 54 and 55 or the item's non-zero stats from columns 0 to 4.
   */
  public void drawItemDetail(Graphics g, int itemId, int showType) {
    int icon = 0;
    g.setColor(16777215);
    if (itemId < 7) {
      icon = 0;
    } else if (itemId < 15) {
      icon = 1;
    } else if (itemId < 23) {
      icon = 2;
    } else if (itemId < 31) {
      icon = 3;
    } else if (itemId < 39) {
      icon = 4;
    } else if (itemId < 47) {
      icon = 5;
    } else if (itemId < 55) {
      icon = 6;
    } else if (itemId < 56) {
      icon = 7;
    } else if (itemId < 57) {
      icon = 8;
    } else if (itemId < 58) {
      icon = 9;
    } else if (itemId < 59) {
      icon = 10;
    } else {
      icon = 11;
    }

    bagTitleImage2.drawAtCell(g, 11, 286, 0);
    this.productIcon.drawAtCell(g, 12, 288, icon);
    // Ids 46 and 54 are the items for which useItem adds half of stats[2] or stats[3]. Their line
    // shows stat icon 0 or 1, the number 50 and gold2Icon. Id 55 shows only gold1Icon.
    if (itemId == 46) {
      this.statIcons.drawAtCell(g, 70, 292, 0);
      this.game.drawNumber(g, 50, 86, 292, 0, 0, true);
      g.drawImage(this.gold2Icon, 102, 292, 0);
    } else if (itemId == 54) {
      this.statIcons.drawAtCell(g, 70, 292, 1);
      this.game.drawNumber(g, 50, 86, 292, 0, 0, true);
      g.drawImage(this.gold2Icon, 102, 292, 0);
    } else if (itemId == 55) {
      g.drawImage(this.gold1Icon, 75, 292, 0);
    } else {
      int shown = 0;

      // non-zero stats are laid out in a two-row grid
      for (int stat = 0; stat < 5; ++stat) {
        if (GameData.itemStatTable[itemId][stat] != 0) {
          this.statIcons.drawAtCell(g, shown / 2 * 80 + 70, shown % 2 * 13 + 286, stat);
          this.game.drawNumber(g, GameData.itemStatTable[itemId][stat], shown / 2 * 80 + 86, shown % 2 * 13 + 286, 0, 0, true);
          ++shown;
        }
      }
    }

    // showType 1 shows the buy price from column 5, showType 2 the sell price from column 6, and 0
    // shows no price.
    if (showType > 0) {
      this.statIcons.drawAtCell(g, 185, 294, 5);
      this.game.drawNumber(g, showType == 1 ? GameData.itemStatTable[itemId][5] : GameData.itemStatTable[itemId][6], 200, 295, 0, 2, true);
    }

  }

  /**
   * Call after setting mode. It resets cursor and scroll and prepares the mode's content; mode 0
   * needs no preparation, because drawEquipSlots reads equippedSlots directly.
   */
  public void enterMode() {
    this.listSize = 1;
    this.cursor = 0;
    this.scrollOffset = 0;
    if (this.mode == 3) {
      visibleItems = this.filterNonZero(this.itemCounts, 0, this.itemCounts.length);
    } else if (this.mode == 2) {
      // This image is loaded on entering skills and released by handleBagKey when leaving a mode
      // other than 4.
      BattleSystem.skillSprite = new SpriteAnimation(GameScreen.loadImage("/images/skill.png"), 23, 23);
      visibleItems = this.filterNonZero(this.skillIds, 0, this.skillIds.length);
    } else if (this.mode == 1) {
      this.buildStatsText();
    }

    if (this.mode == 4) {
      // With quest progress, the text at hiddenTaskText is appended after a "/n" break.
      if (GameScreen.quests.hiddenTaskStage > 0) {
        this.game.startTalk(GameData.questTexts[mainTaskText] + "/n" + GameData.questTexts[hiddenTaskText], 115, 6);
      } else {
        this.game.startTalk(GameData.questTexts[mainTaskText], 115, 6);
      }
    }

  }

  /**
   * All or nothing against the 999 cap. Example: a count of 998 plus 2 is 1000, so the add is
   * refused and the count stays 998.
   */
  public boolean addItem(int itemId, int count) {
    boolean added;
    if (this.itemCounts[itemId] + count > 999) {
      added = false;
    } else {
      this.itemCounts[itemId] += count;
      added = true;
    }

    return added;
  }

  /**
   * Points visibleItems at the GameData.shopItems array itself, not a copy. Cursor and scroll are
   * left unchanged.
   */
  public void listShopItems() {
    visibleItems = GameData.shopItems;
  }

  /**
   * Applies columns 0 and 1 as restore amounts for battle stats 0 and 1 and uses up one unit. Then
   * come the special ids: 46 adds half of stats[2] to stats[0], 54 adds half of stats[3] to
   * stats[1], and 55 fills both. Example: with stats[2] at 120, id 46 adds 60.
   */
  public void useItem(int itemId) {
    if (GameData.itemStatTable[itemId][0] != 0) {
      GameScreen.battle.restore(0, GameData.itemStatTable[itemId][0]);
    }

    if (GameData.itemStatTable[itemId][1] != 0) {
      GameScreen.battle.restore(1, GameData.itemStatTable[itemId][1]);
    }

    --this.itemCounts[itemId];
    if (itemId == 46) {
      GameScreen.battle.stats[0] += GameScreen.battle.stats[2] / 2;
    }

    if (itemId == 54) {
      GameScreen.battle.stats[1] += GameScreen.battle.stats[3] / 2;
    }

    if (itemId == 55) {
      GameScreen.battle.fillHp();
      GameScreen.battle.fillMp();
    }

  }

  /**
   * Draws the bottom talk frame at y 270. When showPortrait is set, it also draws statusArt cut to
   * a 46x32 window with npcTalkImage over it, resetting the clip afterwards.
   */
  void drawInfoBox(Graphics g) {
    g.drawImage(GameScreen.talkFrame, 0, 270, 20);
    if (this.showPortrait) {
      g.setClip(2, 281, 46, 32);
      g.drawImage(GameScreen.statusArt, 2, 281, 20);
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.drawImage(GameScreen.npcTalkImage, 11, 283, 20);
    }

    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  }

  /**
   * Draws the game scene first, then the panel for the current mode. Modes 1 and 4 share one text
   * view with the portrait on, and mode 2 turns the portrait off before drawInfoBox reads it.
   */
  public void drawPanel(Graphics g) {
    this.game.drawGame(g);
    switch (this.mode) {
      case 0: {
        this.drawInfoBox(g);
        this.drawEquipSlots(g);
        break;
      }
      case 1: {
        this.showPortrait = true;
        this.drawPanelFrame(g, false, 0, 0, 0);
        g.setColor(0);
        this.game.drawMessages(g, 45, 28);
        this.game.drawSoftKeys(g, -1, 2);
        break;
      }
      case 2: {
        this.showPortrait = false;
        this.drawInfoBox(g);
        this.drawSkills(g);
        break;
      }
      case 3: {
        this.drawInfoBox(g);
        this.drawItemList(g);
        break;
      }
      case 4: {
        this.showPortrait = true;
        this.drawPanelFrame(g, false, 0, 0, 0);
        g.setColor(0);
        this.game.drawMessages(g, 45, 28);
        this.game.drawSoftKeys(g, -1, 2);
      }
    }

    // The title cell equals the mode, so cells 0 to 4 belong to modes, while cells 5 and 6 are
    // used by drawSellMenu and drawBuyMenu.
    bagTitleImage.drawAtCell(g, 107, 10, this.mode);
  }

  /**
   * The right soft key leaves the shop for screen 0, resetting cursor and scroll. The left soft
   * key buys one unit when screenState is 4 and otherwise sells one; up and down move the cursor,
   * and other keys do nothing.
   */
  public void handleShopKey(int keyCode) {
    switch (keyCode) {
      case SOFT_KEY_RIGHT: {
        this.cursor = 0;
        this.scrollOffset = 0;
        this.game.changeScreen((byte) 0);
        break;
      }
      case SOFT_KEY_LEFT: {
        if (GameScreen.screenState == 4) {
          this.tryBuy(visibleItems[this.cursor], 1);
        } else if (visibleItems.length > 0) {
          this.sellItem(visibleItems[this.cursor], 1);
          // Rebuilding after the sale drops an item sold down to zero and pulls the cursor back if
          // it was on the last row.
          this.refreshFiltered();
        }
      }
      // The left soft key case falls through to this break, which ends the switch with no further
      // effect.
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      default: {
        break;
      }
      case Canvas.UP: {
        this.moveCursor(-1);
        break;
      }
      case Canvas.DOWN: {
        this.moveCursor(1);
      }
    }

  }

  /**
   * The right soft key closes the bag: it clears messages and restores the previous screen. Mode 4
   * then returns straight to the game with screenState 0, menu state 0 and sound "0" when sound is
   * on. Other modes drop the skill sprite and return to menu state 9 with screenState 1.
   */
  public void handleBagKey(int command) {
    switch (command) {
      case SOFT_KEY_RIGHT: {
        this.game.messageLines.removeAllElements();
        GameScreen.keepMenu = false;
        this.game.restoreScreen();
        if (this.mode == 4) {
          GameMenuScreen.state = 0;
          GameMenuScreen.selectedIndex = 0;
          if (GameScreen.menu.soundOn) {
            GameScreen.playSound("0");
          }

          GameScreen.menu.frameImage = null;
          GameScreen.screenState = 0;
          this.showPortrait = true;
          break;
        }

        BattleSystem.skillSprite = null;
        GameMenuScreen.state = 9;
        GameScreen.screenState = 1;
        this.showPortrait = true;
        break;
      }
      case SOFT_KEY_LEFT: {
        this.applySelection();
        break;
      }
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      default: {
        break;
      }
      case Canvas.UP: {
        this.navigate(-1);
        break;
      }
      case Canvas.DOWN: {
        this.navigate(1);
      }
    }

  }

  /**
   * Rebuilds from the current counts but keeps cursor and scrollOffset, unless the cursor is left
   * past the end: then it steps back onto the last entry.
   */
  public void refreshFiltered() {
    visibleItems = this.filterNonZero(this.itemCounts, 0, this.itemCounts.length);
    // Example: three items, cursor 2, and the last one sells out. The new list has 2 entries and 2
    // >= 2, so moveCursor(-1) gives cursor 1. With an empty list and cursor 0, the cursor stays 0.
    if (this.cursor >= visibleItems.length) {
      this.moveCursor(-1);
    }
  }
}
