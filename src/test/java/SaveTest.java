/*
 * Runs in name order on one game. A continued game with set money, level, items, equipment, quests
 * and a battle flag is saved from the in-game menu. It is then restored through the title's
 * continue and compared field by field. Later tests check what a stage load rebuilds from finished
 * quests and the encounter flag, and the last one exits the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving from the in-game menu and continuing from the title; what a loaded stage brings
 * back (finished quests' changes, the encounter table); and exit from the in-game menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void a_theInGameSaveComesBackOnContinue() {
        // The lambda sets the state she is continued with: the values the save must carry.
        continueAt(5, 8, 8, () -> {
            GameScreen.money = 1234;
            toLevel(7);
            GameScreen.bag.addItem(57, 3);
            GameScreen.bag.addItem(2, 1);
            GameScreen.bag.equippedSlots[4] = 31;
            quest(19, 1, 0);
            quest(1, 0, 1);
            GameScreen.battle.altEncounters = true;
        });
        walk(DOWN, 8, 9);
        // sound off in the in-game menu, then save
        key(MENU);
        select(2);
        key(FIRE, DOWN, BACK);
        assertFalse(GameScreen.menu.soundOn);
        select(1);
        key(FIRE);
        assertEquals(5, GameMenuScreen.state);
        key(FIRE);
        select(4);
        key(FIRE);
        // The copies are taken after the save, so the checks after continuing compare against what
        // was written.
        int[] items = GameScreen.bag.itemCounts.clone(), equipped = GameScreen.bag.equippedSlots.clone();
        byte[] quests = QuestManager.questData.clone();
        // sound on from the title's menu: the save turns it off again
        select(2);
        key(FIRE, UP, BACK);
        // Sound is switched back on from the title so that the load has to switch it off, which
        // shows soundOn is part of the save.
        assertTrue(GameScreen.sound.isPlaying());

        select(1);
        key(FIRE);
        waitFor("the saved stage", () -> GameScreen.screenState == 0);
        assertEquals(5, GameScreen.currentStage);
        assertEquals(8, GameScreen.playerX);
        assertEquals(9, GameScreen.playerY);
        assertArrayEquals(items, GameScreen.bag.itemCounts);
        assertEquals(3, GameScreen.bag.itemCounts[57]);
        assertArrayEquals(equipped, GameScreen.bag.equippedSlots);
        assertEquals(31, GameScreen.bag.equippedSlots[4]);
        assertEquals(1234, GameScreen.money);
        assertEquals(7, BattleSystem.level);
        assertArrayEquals(quests, QuestManager.questData);
        // (19 - 1) * 4 + 1 = 73 is quest 19's enabled byte.
        assertEquals(1, QuestManager.questData[(19 - 1) * 4 + 1]);
        assertTrue(GameScreen.battle.altEncounters);
        assertFalse(GameScreen.menu.soundOn);
        assertFalse(GameScreen.sound.isPlaying());
    }

    @Test
    public void b_aLoadedStageReplaysTheMapChangesOfFinishedQuestsOnly() {
        // quest 45, the old demon of stage 4 (event 5 at (6, 2)), removes him when it is done
        continueAt(4, 5, 10, () -> { });
        // Object 6 is a DEMON on (6, 2) until quest 45 is done; a load then replays its OBJECT 5,
        // 0 row and clears the cell.
        assertEquals(6, SceneRenderer.layerObject[6][2]);
        continueAt(4, 5, 10, () -> quest(45, 0, 1));
        assertEquals(0, SceneRenderer.layerObject[6][2]);
        // quest 36 removes event 2 of stage 12; on stage 1 event 2 is the town god, who stays
        continueAt(1, 8, 5, () -> quest(36, 0, 1));
        // Object 5 on (4, 7) is the town god; quest 36's row belongs to stage 12, so the replay on
        // stage 1 leaves him in place.
        assertEquals(5, SceneRenderer.layerObject[4][7]);
    }

    @Test
    public void c_stagesTwoToFourTakeTheOtherEncounterRowsOnceTheFlagIsSet() {
        continueAt(3, 4, 8, () -> { });
        assertSame(GameData.encounterTables[3], get(GameScreen.class, game, "encounterTable"));
        continueAt(3, 4, 8, () -> GameScreen.battle.altEncounters = true);
        // With the flag set, stage 3 takes table 21, while stage 6 lies outside stages 2-4 and
        // keeps table 6.
        assertSame(GameData.encounterTables[21], get(GameScreen.class, game, "encounterTable"));
        continueAt(6, 4, 8, () -> GameScreen.battle.altEncounters = true);
        assertSame(GameData.encounterTables[6], get(GameScreen.class, game, "encounterTable"));
    }

    @Test
    public void d_exitFromTheInGameMenuEndsTheMidlet() {
        key(MENU);
        select(5);
        key(FIRE);
        waitFor("the MIDlet to end", GameTest::ended);
    }
}
