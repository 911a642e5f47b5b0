/*
 * Checks single game rules on the live game once it reaches its title: quest triggers and results,
 * levelling, bag limits and shop prices, text wrapping, and the quest file header. Each test first
 * resets the bag, the battle and the quest flags. The quest tests swap in small hand-built byte
 * tables through reflection, so the tests hold in any order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules that can break while the rest of the game plays on, checked on the running game at its title. */
public class RulesTest extends GameTest {
    /**
     * Aliases of GameScreen's quest manager and bag, taken once after start so every test acts on
     * the game's own instances.
     */
    static QuestManager quests;
    static BagScreen bag;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        quests = GameScreen.quests;
        bag = GameScreen.bag;
    }

    @Before
    public void newHeroine() {
        // Runs before every test, because this class fixes no order; a quest left running or an
        // armed fire trigger would change what tryStartQuest returns.
        bag.resetInventory();
        GameScreen.battle.reset();
        GameScreen.questRunning = false;
        GameScreen.fireQuestReady = false;
    }

    /** Quest tables of 4-byte records: quests [-, enabled, done, repeatable], conditions, results. */
    static void tables(int[] questRows, int[] conditions, int[] results) {
        // Each argument holds 4 values per row, and the counts are in rows, so 16 condition values
        // give 4 conditions.
        QuestManager.questData = bytes(questRows);
        set(quests, "questConditions", bytes(conditions));
        set(quests, "conditionCount", conditions.length / 4);
        QuestManager.questResults = bytes(results);
        set(quests, "resultCount", results.length / 4);
    }

    static byte[] bytes(int[] values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void aQuestStartsOnItsTriggerWhenEnabledAndItsItemsAreInTheBag() {
        tables(new int[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0},
                // quest 1 steps on event 5 of stage 0 with 3 fish; quest 2 bumps it; quest 3 fires on event 6
                new int[] {1, 3, 1, 5, 1, 0, 57, 3, 2, 1, 1, 5, 3, 4, 1, 6}, new int[] {});
        // Rows read {quest, trigger, stage + 1, event} and {quest, 0, item, count}, and the call
        // passes stage byte, event and trigger, so (1, 5, 3) is a step on event 5 of the first
        // stage. It fails here only because quest 1 needs 3 of item 57.
        assertFalse(quests.tryStartQuest(1, 5, 3));
        bag.addItem(57, 3);
        // Next come a wrong trigger, a wrong stage, and quest 2's bump, which stays off because
        // its enabled byte is 0.
        assertFalse(quests.tryStartQuest(1, 5, 2));
        assertFalse(quests.tryStartQuest(2, 5, 3));
        assertFalse(quests.tryStartQuest(1, 5, 1));
        assertFalse(GameScreen.questRunning);
        assertTrue(quests.tryStartQuest(1, 5, 3));
        assertEquals(1, QuestManager.activeQuestId);
        assertTrue(GameScreen.questRunning);

        // fire on the spot only marks the quest until she presses fire there
        GameScreen.questRunning = false;
        assertTrue(quests.tryStartQuest(1, 6, 4));
        assertEquals(1, QuestManager.activeQuestId);
        assertFalse(GameScreen.questRunning);
        GameScreen.fireQuestReady = true;
        assertTrue(quests.tryStartQuest(1, 6, 4));
        assertEquals(3, QuestManager.activeQuestId);
    }

    @Test
    public void aQuestAppliesItsResultsInOrderThenOnlyARepeatableOneRunsAgain() {
        tables(new int[] {0, 1, 0, 0, 0, 1, 0, 1}, new int[] {1, 3, 1, 5, 2, 3, 1, 6},
                new int[] {1, 3, 57, 2, 2, 3, 58, 1, 1, 3, 57, -1});
        // Quest 1 owns the first and third result rows, and quest 2's row between them is skipped,
        // so item 57 goes +2 then -1 while item 58 stays 0.
        assertTrue(quests.tryStartQuest(1, 5, 3));
        quests.advanceQuestResult(1);
        assertEquals(2, bag.itemCounts[57]);
        quests.advanceQuestResult(1);
        assertEquals(1, bag.itemCounts[57]);
        assertEquals(0, bag.itemCounts[58]);
        assertTrue(GameScreen.questRunning);
        quests.advanceQuestResult(1);
        // A third advance finds no row left: the quest stops, its enabled byte clears and its done
        // byte is set, so a once-only quest will not start again.
        assertFalse(GameScreen.questRunning);
        assertArrayEquals(new byte[] {0, 0, 1, 0}, Arrays.copyOf(QuestManager.questData, 4));
        assertFalse(quests.tryStartQuest(1, 5, 3));

        // Quest 2 is repeatable: each run is one item row plus one closing advance, and its done
        // byte stays 0.
        for (int run = 0; run < 2; run++) {
            assertTrue(quests.tryStartQuest(1, 6, 3));
            quests.advanceQuestResult(2);
            quests.advanceQuestResult(2);
        }
        assertEquals(2, bag.itemCounts[58]);
        assertArrayEquals(new byte[] {0, 1, 0, 1}, Arrays.copyOfRange(QuestManager.questData, 4, 8));
        // a repeatable quest runs even when marked done
        QuestManager.questData[6] = 1;
        assertTrue(quests.tryStartQuest(1, 6, 3));
    }

    @Test
    public void levelsComeFromTheExperienceTableAndTeachASkillEverySevenLevels() {
        int[] stats = GameScreen.battle.stats;
        int[] expTable = GameScreen.battle.expTable;
        stats[0] = 1;
        // Experience counts within the level. One short of expTable[0] keeps level 1, and the next
        // gain crosses levels 1 and 2 with 5 left over.
        game.gainExperience(expTable[0] - 1);
        assertEquals(1, BattleSystem.level);
        game.gainExperience(1 + expTable[1] + 5);
        assertEquals(3, BattleSystem.level);
        assertEquals(5, BattleSystem.experience);
        // stats[2] is 300 plus 120 per level above 1, and a level-up raises stats[0] and stats[1]
        // to stats[2] and stats[3].
        assertEquals(300 + 2 * 120, stats[2]);
        assertEquals(stats[2], stats[0]);
        assertEquals(stats[3], stats[1]);
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0}, bag.skillIds);
        while (BattleSystem.level < 8) {
            game.gainExperience(expTable[BattleSystem.level - 1]);
        }
        // Skill i comes at level 1 + 7i, so level 8 adds the second; at the top level the first
        // five are known, and skill 5 still is not.
        assertArrayEquals(new int[] {1, 1, 0, 0, 0, 0}, bag.skillIds);
        game.gainExperience(100000000);
        assertEquals(expTable.length, BattleSystem.level);
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 0}, bag.skillIds);
    }

    @Test
    public void theBagHoldsAtMost999AndTheShopsChargeAndRefundByTheTable() {
        assertTrue(bag.addItem(39, 998));
        // 998 + 2 would pass 999, so the add is refused and the count is left as it was.
        assertFalse(bag.addItem(39, 2));
        assertEquals(998, bag.itemCounts[39]);
        assertTrue(bag.addItem(39, 1));
        GameScreen.money = 100;
        // a purchase the bag cannot hold costs nothing
        assertEquals(false, call(bag, "tryBuy", 39, 1));
        assertEquals(100, GameScreen.money);
        // item 40 costs 30 and sells for 6
        assertEquals(false, call(bag, "tryBuy", 40, 4));
        assertEquals(true, call(bag, "tryBuy", 40, 3));
        assertEquals(10, GameScreen.money);
        assertEquals(3, bag.itemCounts[40]);
        call(bag, "sellItem", 40, 1);
        assertEquals(16, GameScreen.money);
        assertEquals(2, bag.itemCounts[40]);
        call(bag, "sellItem", 41, 1);
        assertEquals(16, GameScreen.money);
        assertEquals(0, bag.itemCounts[41]);
    }

    @Test
    public void wrapMessageBreaksAtSlashNAndAtTheWidth() {
        game.clearMessages();
        game.wrapMessage("ab/ncd/n", 200);
        assertEquals(Arrays.asList("ab", "cd"), game.messageLines);
        game.clearMessages();
        String text = GameData.questTexts[0] + GameData.questTexts[1];
        game.wrapMessage(text, 100);
        assertTrue(game.messageLines.size() > 2);
        for (Object line : game.messageLines) {
            assertTrue(UiConstants.FONT.stringWidth((String) line) <= 100);
        }
        // Joining the lines gives the text back, so wrapping drops no characters.
        assertEquals(text, String.join("", game.messageLines));
        game.clearMessages();
    }

    @Test
    public void aQuestTableIsAsLongAsItsTwoHeaderBytesSayAsHigh128AndLow() throws Exception {
        quests.loadAll();
        try (InputStream in = RulesTest.class.getResourceAsStream("/data/byte_qResults.dat")) {
            byte[] file = in.readAllBytes();
            assertTrue(file[0] > 0);
            // A first header byte above 0 means the body is at least 128 bytes long, so the high
            // byte is exercised.
            assertArrayEquals(Arrays.copyOfRange(file, 2, 2 + file[0] * 128 + file[1]), QuestManager.questResults);
        }
    }
}
