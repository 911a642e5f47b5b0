/*
 * Runs a turn-based fight against one or two enemies, and keeps the heroine's level, experience
 * and stats between fights. startEncounter fills the two enemy slots and opens the fight. From
 * then on, update runs each frame for the timed parts and handleKey takes input; both branch on
 * phase, and draw renders the same state. Phases 0 to 3 choose her action, phase 4 plays it and
 * deals the blow, and phase 5 lets each living enemy strike in slot order before the next round.
 * This repeats until win sets phase 6 or her HP reaching 0 sets phase 7. recalcStats derives her
 * stats from level and equipment, and gainExperience levels her up.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The heroine's level and stats, and the fight of screen 3: her turn (attack, skill, item, flee)
 * against one or two enemies, then theirs. An enemy's row in GameData.enemyStats is {HP,
 * attack min, attack max, defence min, defence max, experience, gold}.
 */
public class BattleSystem {
    public static int experience = 0;
    public static byte level = 1;
    public static boolean stopRequested = false;
    public static int bossCount = 0; // bosses in the fight; monster.png holds their name banners
    public static Image warMenuImage;
    public static SpriteAnimation skillSprite;
    public static SpriteAnimation labelSprite;
    public static SpriteAnimation warMenuSprite;
    public static SpriteAnimation enemyOverSprite;
    // stat base and growth per level, in the column order of itemStatTable: max HP, max MP,
    // physical attack, magic attack, defence
    private static int[] statBase = { 300, 60, 50, 50, 40 };
    private static int[] statGrowth = { 120, 20, 45, 45, 25 };
    /**
     * Step tables for enemyFrames: ids below 58 share enemySteps and the bosses share bossSteps.
     * The arrays are shared by reference, not copied, so changing one entry changes it for every
     * id that uses it.
     */
    private static byte[] enemySteps = { 0, 0, 1, 1 };
    private static byte[] bossSteps = { 0, 0, 1, 1, 2, 2, 1, 1 };

    /**
     * Experience needed to leave each level, indexed by level - 1. The constructor fills it with
     * 20 * i * i + 30, so level 1 needs 30, level 2 needs 50 and level 3 needs 110.
     */
    public int[] expTable = new int[50];
    // 0 HP, 1 MP, 2 max HP, 3 max MP, 4 physical attack, 5 magic attack, 6 defence
    public int[] stats = new int[7];
    public boolean showStatus = true;
    public boolean firstEventDone, secondEventDone, thirdEventDone, fourthEventDone, fifthEventDone, altEncounters;
    public boolean questFlag51, questFlag56;
    public Image fightMapImage;
    public SpriteAnimation fightSprite, skipSprite, monsterSprite, fightOverSprite;
    public SpriteAnimation[] sorcerySprites = new SpriteAnimation[6];
    public SpriteAnimation[] enemySprites;
    public int enemyId, secondEnemyId, extraEnemy;
    /**
     * Width and height for each of the 69 enemy ids. draw uses the height to place the damage
     * number, the boss banner and the target marker above the enemy's anchor point.
     */
    public int[][] enemySizes = {
            { 40, 40 }, { 40, 40 }, { 48, 44 }, { 48, 44 }, { 52, 48 }, { 52, 48 }, { 56, 56 }, { 64, 64 },
            { 48, 40 }, { 48, 40 }, { 52, 48 }, { 52, 48 }, { 56, 52 }, { 56, 52 }, { 60, 56 }, { 60, 56 },
            { 52, 52 }, { 52, 52 }, { 56, 56 }, { 56, 56 }, { 60, 60 }, { 60, 60 }, { 64, 64 }, { 64, 64 },
            { 48, 64 }, { 48, 64 }, { 52, 68 }, { 52, 68 }, { 56, 72 }, { 56, 72 }, { 60, 76 }, { 60, 76 },
            { 64, 80 }, { 64, 80 }, { 56, 56 }, { 56, 56 }, { 60, 60 }, { 60, 60 }, { 64, 64 }, { 64, 64 },
            { 68, 68 }, { 68, 68 }, { 72, 72 }, { 72, 72 }, { 76, 76 }, { 76, 76 }, { 64, 72 }, { 64, 72 },
            { 68, 76 }, { 68, 76 }, { 72, 80 }, { 72, 80 }, { 76, 84 }, { 76, 84 }, { 80, 88 }, { 80, 88 },
            { 84, 92 }, { 84, 92 }, { 80, 80 }, { 80, 72 }, { 88, 88 }, { 88, 88 }, { 96, 96 }, { 96, 96 },
            { 100, 100 }, { 100, 100 }, { 100, 100 }, { 110, 110 }, { 120, 120 } };
    public byte[][] enemyFrames = new byte[69][];

    private GameScreen owner;
    /**
     * Current HP of slot 0 (enemyId) and slot 1 (secondEnemyId). An unused or beaten slot holds 0,
     * which nextAlive skips.
     */
    private int[] enemyHp = new int[2];
    private int[] list; // the skills or items on offer
    // 0 commands, 1 skills, 2 items, 3 target, 4 her action, 5 the enemies' action, 6 won, 7 lost
    private int phase;
    /**
     * timer counts frames within the current phase. cursor is the 2 x 2 command grid (bit 0
     * column, bit 1 row), skill is -1 for a plain attack, and actor is the enemy slot striking in
     * phase 5. rounds counts finished enemy turns for rule 1, shieldRounds counts enemy turns
     * still under skill 5, and rule holds the extra of startEncounter.
     */
    private int timer, cursor, listCursor, target, skill, actor, rounds, shieldRounds, rule;
    private int damage, damageAt, damageTimer; // the last damage, on enemy 0 or 1 or on her (2)
    /**
     * Rewards of the last win, shown in the result box; drop is -1 when no item fell.
     */
    private int gained, gold, drop;
    /**
     * True for non-random fights, where the flee command does nothing.
     */
    private boolean questBattle;

    public BattleSystem(GameScreen owner) {
        this.owner = owner;
        for (int i = 0; i < expTable.length; i++) {
            expTable[i] = 20 * i * i + 30;
        }
        for (int i = 0; i < enemyFrames.length; i++) {
            enemyFrames[i] = i < 58 ? enemySteps : bossSteps;
        }
    }

    /**
     * Opens the fight intro (screen 7) against a random id of the table, maybe with a second one,
     * when random (the map's encounters, which she may flee), else against table[0] in a quest
     * battle, where extra is: 0 an ordinary fight; 1 she only has to survive three enemy rounds
     * (the demon king); 2 the enemy flees once below a fifth of its HP, which wins the fight (the
     * turtle spirit); 3 to 8 winning sets firstEventDone, secondEventDone, thirdEventDone,
     * fourthEventDone, fifthEventDone or altEncounters; 10 and above, enemy extra - 10 fights
     * beside it.
     */
    public void startEncounter(byte[] table, boolean random, byte extra) {
        questBattle = !random;
        rule = extra;
        enemyId = random ? table[GameScreen.randomBelow(table.length)] : table[0];
        // In a quest battle the second slot is extra - 10, or 0 when extra is below 10 and the
        // slot stays unused.
        secondEnemyId = random ? table[GameScreen.randomBelow(table.length)] : Math.max(extra - 10, 0);
        // A random fight adds the second enemy when GameScreen.chance(30) holds; a quest fight
        // adds it only when extra is 10 or more.
        extraEnemy = (random ? GameScreen.chance(30) : extra >= 10) ? 1 : 0;
        bossCount = (enemyId >= 58 ? 1 : 0) + (extraEnemy == 1 && secondEnemyId >= 58 ? 1 : 0);
        for (int i = 0; i < 2; i++) {
            // With no second enemy, slot 1 starts at 0 HP, so the fight treats it as already
            // beaten.
            enemyHp[i] = i > extraEnemy ? 0 : GameData.enemyStats[id(i)][0];
        }
        rounds = 0;
        shieldRounds = 0;
        // Starts past every display window (6, 8 and 12 frames), so no damage number from the last
        // fight is drawn.
        damageTimer = 99;
        startRound();
        GameScreen.fightIntroPending = true;
        owner.changeScreen((byte) 7);
    }

    // Her turn begins: the command menu.
    public void startRound() {
        phase = 0;
        timer = 0;
        GameScreen.animating = false;
    }

    // The enemies' turn is over: one more round survived, one less under the golden shield.
    public void endRound() {
        rounds++;
        if (shieldRounds > 0) {
            shieldRounds--;
        }
    }

    /**
     * Only phases 4 and 5 advance with time; the other phases wait for handleKey.
     */
    public void update() {
        timer++;
        damageTimer++;
        GameScreen.animating = phase == 4 || phase == 5;
        if (phase == 4) {
            fightSprite.advanceIfActive(skill < 0 ? 0 : 1);
            // A plain attack lands at frame 4 and ends at frame 8; a skill lands at frame 8 and
            // ends at frame 16.
            if (timer == (skill < 0 ? 4 : 8)) {
                if (skill == 5) {
                    // Skill 5 deals no damage. It covers the next three enemy turns, because
                    // endRound counts it down only after each turn.
                    shieldRounds = 3;
                } else {
                    // A plain attack uses physical attack; a skill uses magic attack plus the
                    // skill's value.
                    hitEnemy(skill < 0 ? stats[4] : stats[5] + GameData.skillValues[skill]);
                }
            } else if (timer >= (skill < 0 ? 8 : 16)) {
                // Rule 2: when the first enemy falls below a fifth of its full HP, it drops to 0
                // and counts as beaten. With 1000 HP, 199 left gives 995 < 1000, which ends the
                // fight.
                if (rule == 2 && enemyHp[0] * 5 < GameData.enemyStats[enemyId][0]) {
                    enemyHp[0] = 0;
                }
                // nextAlive returns a slot past extraEnemy only when every slot is at 0 HP.
                if (nextAlive(0) > extraEnemy) {
                    win();
                } else {
                    enemyTurn();
                }
            }
        } else if (phase == 5) {
            enemySprites[actor].advanceIfActive(0);
            // Each enemy strikes at frame 6 and hands over at frame 12.
            if (timer == 6) {
                int[] row = GameData.enemyStats[id(actor)];
                // With attack 160 to 180 against defence 140, this gives 90 to 110. The floor of 1
                // applies before the shield.
                damage = Math.max(1, GameScreen.randomRange(row[1], row[2]) - stats[6] / 2);
                if (shieldRounds > 0) {
                    // The shield halves the blow (100 becomes 50), or removes it entirely once the
                    // first three events are done, so damage can reach 0.
                    damage -= damage * (firstEventDone && secondEventDone && thirdEventDone ? 100 : 50) / 100;
                }
                damageAt = 2;
                damageTimer = 0;
                stats[0] = Math.max(0, stats[0] - damage);
                // At 0 HP the fight is lost at once. The remaining enemies do not strike, because
                // phase 7 matches neither branch of update.
                if (stats[0] == 0) {
                    phase = 7;
                    timer = 0;
                }
            } else if (timer >= 12) {
                actor = nextAlive(actor + 1);
                timer = 0;
                if (actor > extraEnemy) {
                    endRound();
                    // Rule 1 is won by surviving: after the third enemy turn she wins, even with
                    // enemies still standing.
                    if (rule == 1 && rounds >= 3) {
                        win();
                    } else {
                        startRound();
                    }
                }
            }
        }
    }

    /**
     * Phases 4 and 5 ignore keys. Phases 6 and 7 take a confirm only after more than 10 frames.
     */
    public void handleKey(int key) {
        boolean ok = key == Canvas.FIRE || key == UiConstants.SOFT_KEY_LEFT;
        if (phase == 0) {
            if (key == Canvas.UP || key == Canvas.DOWN) {
                // Up and down flip the row bit; left and right flip the column bit. This gives 0
                // attack, 1 skills, 2 items and 3 flee, matching how draw lays out the buttons.
                cursor ^= 2;
            } else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                cursor ^= 1;
            } else if (ok && cursor == 0) {
                aim(-1);
            } else if (ok && cursor < 3) {
                // The list holds what bag.filterNonZero returns for skillIds 0 to 6 or itemCounts
                // 39 to 56. phase takes the cursor's value, 1 or 2.
                list = cursor == 1 ? GameScreen.bag.filterNonZero(GameScreen.bag.skillIds, 0, 6)
                        : GameScreen.bag.filterNonZero(GameScreen.bag.itemCounts, 39, 56);
                listCursor = 0;
                phase = cursor;
            } else if (ok && !questBattle) {
                if (GameScreen.chance(50)) {
                    leave();
                } else {
                    enemyTurn();
                }
            }
        } else if (phase == 1 || phase == 2) {
            if (key == Canvas.UP && listCursor > 0) {
                listCursor--;
            } else if (key == Canvas.DOWN && listCursor < list.length - 1) {
                listCursor++;
            } else if (key == UiConstants.SOFT_KEY_RIGHT) {
                phase = 0;
            } else if (ok && phase == 2 && list.length > 0) {
                GameScreen.bag.useItem(list[listCursor]);
                enemyTurn();
            } else if (ok && phase == 1 && stats[1] >= GameData.skillCosts[list[listCursor]]) {
                aim(list[listCursor]);
            }
        } else if (phase == 3) {
            if (key == Canvas.UP || key == Canvas.LEFT || key == Canvas.RIGHT || key == Canvas.DOWN) {
                // target only flips between slots 0 and 1, since aim enters this phase only when
                // both are alive.
                target ^= 1;
            } else if (key == UiConstants.SOFT_KEY_RIGHT) {
                phase = 0;
            } else if (ok) {
                act();
            }
        } else if (phase >= 6 && timer > 10 && ok) {
            GameScreen.animating = false;
            // A win returns to the map; a loss goes to screen 1.
            if (phase == 6) {
                leave();
            } else {
                owner.changeScreen((byte) 1);
            }
        }
    }

    /**
     * Draw order: backdrop, enemies, then her figure, then either the open skill or item list or
     * the status panel with buttons, and the result box last. Anchor 20 is TOP | LEFT and 17 is
     * TOP | HCENTER.
     */
    public void draw(Graphics g) {
        g.drawImage(fightMapImage, 0, 0, 20);
        for (int i = 0; i <= extraEnemy; i++) {
            int x = enemyX(i), y = enemyY(i), h = enemySizes[id(i)][1];
            if (enemyHp[i] > 0) {
                enemySprites[i].drawFrame(g, x, y, 0);
                bar(g, x - 16, y + 3, enemyHp[i] * 100 / GameData.enemyStats[id(i)][0], 0);
                if (id(i) >= 58) {
                    monsterSprite.drawAtCell(g, x - 30, y - h - 16, id(i) - 58);
                }
            } else if (damageAt == i && damageTimer < 8) {
                // An enemy beaten by the last blow shows enemyOverSprite cells 0 to 3 over 8
                // frames in place of its body.
                enemyOverSprite.drawAtCell(g, x - 6, y - 29, damageTimer / 2);
            }
            if (damageAt == i && damageTimer < 12) {
                // The number rises one pixel per frame for 12 frames, starting above the enemy's
                // height.
                owner.drawNumber(g, damage, x - 12, y - h - damageTimer, 0, 1, true);
            }
        }
        // The target marker blinks: 4 frames on, 4 frames off.
        if (phase == 3 && timer / 4 % 2 == 0) {
            skipSprite.drawAtCell(g, enemyX(target) - 5, enemyY(target) - enemySizes[id(target)][1] - 10, 0);
        }
        if (phase == 4) {
            fightSprite.drawFrame(g, 180, 220, skill < 0 ? 0 : 1);
            if (skill >= 0) {
                // Skill 5 plays on her own position (180, 220); the other skills play on the
                // target. The cell advances every 4 frames.
                sorcerySprites[skill].drawAtCell(g, skill == 5 ? 180 : enemyX(target), skill == 5 ? 220 : enemyY(target), timer / 4);
            }
        } else {
            // If she was hit within the last 6 frames, she shakes between x 180 and x 184. Cell 3
            // shows her beaten.
            fightSprite.drawAtCell(g, damageAt == 2 && damageTimer < 6 ? 180 + damageTimer % 2 * 4 : 180, 220, phase == 7 ? 3 : 0);
        }
        if (damageAt == 2 && damageTimer < 12) {
            owner.drawNumber(g, damage, 168, 160 - damageTimer, 0, 2, true);
        }
        if (phase == 1 || phase == 2) {
            owner.drawBorder(g);
            // Two rows are shown, the cursor's row and the one above it; for listCursor 3 these
            // are rows 2 and 3.
            int top = Math.max(0, listCursor - 1);
            for (int i = top; i < list.length && i < top + 2; i++) {
                int y = 280 + (i - top) * 18;
                if (i == listCursor) {
                    g.drawImage(GameScreen.menu.cursorImage, 30, y, 20);
                }
                if (phase == 1) {
                    labelSprite.drawAtCell(g, 50, y, list[i]);
                    // Costs she cannot pay are drawn with style 2 instead of 0.
                    owner.drawNumber(g, GameData.skillCosts[list[i]], 110, y + 2, 0, stats[1] < GameData.skillCosts[list[i]] ? 2 : 0, true);
                } else {
                    g.setColor(16777215);
                    g.drawString(GameData.itemNames[list[i]], 50, y - 2, 20);
                    owner.drawNumber(g, GameScreen.bag.itemCounts[list[i]], 150, y + 2, 0, 0, true);
                }
            }
            if (phase == 1) {
                skillSprite.drawAtCell(g, 200, 284, list[listCursor]);
            }
        } else {
            g.drawImage(warMenuImage, 0, 270, 20);
            bar(g, 8, 283, barPercent(0), 0);
            bar(g, 8, 297, barPercent(1), 1);
            owner.drawNumber(g, stats[0], 44, 280, 0, 0, true);
            owner.drawNumber(g, stats[1], 44, 294, 0, 0, true);
            for (int i = 0; i < 4; i++) {
                // Each button uses cell i * 2, plus 1 for the selected button while she chooses a
                // command.
                GameScreen.menu.drawSpriteButton(g, 80 + i % 2 * 62, 294 + i / 2 * 18, 2, warMenuSprite,
                        i * 2 + (phase == 0 && i == cursor ? 1 : 0), 0, true);
            }
        }
        // Each label is followed by its value: the experience gained, the gold, her level after
        // gainExperience, and the dropped item's name if any.
        if (phase == 6) {
            g.setColor(0);
            g.fillRect(50, 96, 140, 100);
            g.setColor(16777215);
            g.drawRect(50, 96, 140, 100);
            g.drawString("\u6218\u6597\u80dc\u5229", 120, 100, 17);
            g.drawString("\u7ecf\u9a8c\uff1a" + gained, 120, 118, 17);
            g.drawString("\u91d1\u5e01\uff1a" + gold, 120, 136, 17);
            g.drawString("\u7b49\u7ea7\uff1a" + level, 120, 154, 17);
            if (drop >= 0) {
                g.drawString(GameData.itemNames[drop], 120, 172, 17);
            }
        }
        // The left soft key shows except while an action plays; the right one, back, shows only in
        // phases 1 to 3.
        owner.drawSoftKeys(g, phase < 4 || phase > 5 ? 1 : -1, phase > 0 && phase < 4 ? 2 : -1);
    }

    /**
     * Percentage of HP (0) or MP (1) against the maximum two places later, capped at 100; 150 of
     * 300 gives 50.
     */
    public int barPercent(int which) {
        return Math.min(100, stats[which] * 100 / stats[which + 2]);
    }

    /**
     * Progress within the current level; gainExperience keeps it at 100 or below.
     */
    public int expPercent() {
        return experience * 100 / expTable[level - 1];
    }

    /**
     * Adds to HP (0) or MP (1) without passing the maximum two places later.
     */
    public void restore(int which, int amount) {
        stats[which] = Math.min(stats[which] + amount, stats[which + 2]);
    }

    // Item 55, the last immortal pill: where 46 and 54 give back half the HP and the MP, it gives
    // back both in full.
    public void fillHp() {
        stats[0] = stats[2];
    }

    public void fillMp() {
        stats[1] = stats[3];
    }

    /**
     * Maxima, attacks and defence from the level and the equipped items; the blessings of quests 51
     * and 56 add a fifth to her attacks and to her defence.
     */
    public void recalcStats() {
        // Each of the five values is base, plus growth per level past 1, plus every equipped
        // item's column. At level 5, physical attack is 50 + 45 * 4 = 230 and defence is 40 + 25 *
        // 4 = 140.
        for (int c = 0; c < 5; c++) {
            stats[c + 2] = statBase[c] + statGrowth[c] * (level - 1);
            for (int s = 0; s < 5; s++) {
                if (GameScreen.bag.equippedSlots[s] >= 0) {
                    stats[c + 2] += GameData.itemStatTable[GameScreen.bag.equippedSlots[s]][c];
                }
            }
        }
        // Integer fifths, taken after equipment, so 230 becomes 276.
        if (questFlag51) {
            stats[4] += stats[4] / 5;
            stats[5] += stats[5] / 5;
        }
        if (questFlag56) {
            stats[6] += stats[6] / 5;
        }
        // Current HP and MP drop to lower maxima, such as after removing equipment, but are never
        // raised here.
        stats[0] = Math.min(stats[0], stats[2]);
        stats[1] = Math.min(stats[1], stats[3]);
    }

    // Skills 0-4 come at levels 1, 8, 15, 22 and 29; skill 5 only from a quest.
    public void updateSkills() {
        for (int s = 0; s < 5; s++) {
            if (level >= s * 7 + 1) {
                GameScreen.bag.skillIds[s] = 1;
            }
        }
    }

    public void gainExperience(int amount) {
        experience += amount;
        // Each level subtracts its need, so leftover experience carries over: 29 + 40 gives level
        // 2 with 39 left, short of the 50 that level 2 needs. The loop stops at level 50, the
        // table's length.
        while (level < expTable.length && experience >= expTable[level - 1]) {
            experience -= expTable[level - 1];
            level++;
            recalcStats();
            // Every level gained refills HP and MP to the new maxima.
            stats[0] = stats[2];
            stats[1] = stats[3];
            updateSkills();
        }
        // Only matters at level 50, where experience stops at the last entry.
        experience = Math.min(experience, expTable[level - 1]);
    }

    /**
     * Sets up a new heroine; recalcStats still reads the bag's equipped slots.
     */
    public void reset() {
        level = 1;
        experience = 0;
        firstEventDone = secondEventDone = thirdEventDone = fourthEventDone = fifthEventDone = altEncounters = false;
        questFlag51 = questFlag56 = false;
        recalcStats();
        stats[0] = stats[2];
        stats[1] = stats[3];
    }

    private int id(int i) {
        return i == 0 ? enemyId : secondEnemyId;
    }

    /**
     * A lone enemy stands at (70, 215); two stand at (55, 190) and (95, 240).
     */
    private int enemyX(int i) {
        return extraEnemy == 0 ? 70 : 55 + i * 40;
    }

    private int enemyY(int i) {
        return extraEnemy == 0 ? 215 : 190 + i * 50;
    }

    /**
     * Returns the first slot from i onwards that has HP left, or extraEnemy + 1 when none does.
     */
    private int nextAlive(int i) {
        while (i <= extraEnemy && enemyHp[i] <= 0) {
            i++;
        }
        return i;
    }

    // A 32 x 5 bar from the status art of talk1.png, as drawStatus draws it: row 0 HP, 1 MP.
    private void bar(Graphics g, int x, int y, int percent, int row) {
        GameScreen.menu.drawImageClipped(g, x, y, GameScreen.statusArt, 0, 47, 32, 5, 20);
        // The fill is percent * 32 / 100 pixels wide and is drawn over the empty strip taken from
        // y 47; 50 percent draws 16 pixels.
        GameScreen.menu.drawImageClipped(g, x, y, GameScreen.statusArt, 0, 32 + row * 5, percent * 32 / 100, 5, 20);
    }

    // Her attack (-1) or skill s: with two enemies standing she picks the target first.
    private void aim(int s) {
        skill = s;
        // The first living slot is the default target, and skill 5 never asks for one.
        target = nextAlive(0);
        if (s != 5 && extraEnemy == 1 && enemyHp[0] > 0 && enemyHp[1] > 0) {
            phase = 3;
        } else {
            act();
        }
    }

    private void act() {
        if (skill >= 0) {
            // MP is paid here rather than in aim, so backing out of target choice costs nothing.
            stats[1] -= GameData.skillCosts[skill];
        }
        fightSprite.resetFrame(skill < 0 ? 0 : 1);
        phase = 4;
        timer = 0;
    }

    private void hitEnemy(int attack) {
        int[] row = GameData.enemyStats[id(target)];
        // The attack varies between 90 and 110 percent, minus half a roll of the enemy's defence.
        // Attack 230 against defence 40 to 60 deals 177 to 233, and at least 1 always lands.
        damage = Math.max(1, attack * GameScreen.randomRange(90, 110) / 100 - GameScreen.randomRange(row[3], row[4]) / 2);
        damageAt = target;
        damageTimer = 0;
        enemyHp[target] = Math.max(0, enemyHp[target] - damage);
    }

    private void enemyTurn() {
        actor = nextAlive(0);
        phase = 5;
        timer = 0;
    }

    // Experience, gold and perhaps an item from the enemies' rows; the flag that extra names.
    private void win() {
        phase = 6;
        timer = 0;
        gained = 0;
        gold = 0;
        drop = -1;
        for (int i = 0; i <= extraEnemy; i++) {
            int[] slots = GameData.enemyDrops[id(i)];
            gained += GameData.enemyStats[id(i)][5];
            gold += GameData.enemyStats[id(i)][6];
            // At most one item drops per fight. The first enemy with drop slots that passes
            // GameScreen.chance(30) gives one of them at random, and it goes into the bag at once.
            if (drop < 0 && slots.length > 0 && GameScreen.chance(30)) {
                drop = slots[GameScreen.randomBelow(slots.length)];
                GameScreen.bag.addItem(drop, 1);
            }
        }
        GameScreen.money += gold;
        // Rules 3 to 8 each set one flag. win only sets flags and never clears them.
        firstEventDone |= rule == 3;
        secondEventDone |= rule == 4;
        thirdEventDone |= rule == 5;
        fourthEventDone |= rule == 6;
        fifthEventDone |= rule == 7;
        altEncounters |= rule == 8;
        // Experience comes last, so the result box shows the level reached.
        gainExperience(gained);
    }

    // Back to the map through the sprite-only reload, after which a quest goes on with its next result.
    private void leave() {
        GameScreen.animating = false;
        // Reached both after a win and after a successful flight.
        stopRequested = true;
        GameScreen.reloadAfterBattle = true;
        owner.changeScreen((byte) 5);
    }
}
