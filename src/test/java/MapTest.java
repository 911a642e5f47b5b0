/*
 * Plays one running game in a fixed sequence: JUnit's name ordering runs a_ to d_ in turn, each on
 * whatever screen the previous test left. The first test starts a new game and checks where she
 * arrives and what she carries. The others continue at chosen cells of stages 0 and 1, press keys,
 * and read the game's static fields to see her walk, talk and change stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, walking, a talk and the stage exits, on stages 0 and 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void a_newGameShowsTheOpeningThenStageZeroWithTheFiveStartingItems() {
        select(0);
        key(FIRE);
        // A new game opens on screen state 8, the scrolling text, whose first line is the first 13
        // characters of menu message 5.
        assertEquals(8, GameScreen.screenState);
        assertEquals(GameScreen.menu.messages[5].substring(0, 13), game.scrollLines[0]);
        fireUntilLeaving(8);
        waitFor("stage 0", () -> GameScreen.screenState == 0);
        assertEquals(0, GameScreen.currentStage);
        // event 7 of stage 0, where a new game arrives
        assertEquals(8, GameScreen.playerX);
        assertEquals(13, GameScreen.playerY);
        // Expected bag: 60 counts, all zero but items 0, 7, 15, 23 and 31 at one each, compared as
        // strings so a failure prints both arrays.
        int[] counts = new int[60];
        for (int item : new int[] {0, 7, 15, 23, 31}) {
            counts[item] = 1;
        }
        assertEquals(java.util.Arrays.toString(counts), java.util.Arrays.toString(GameScreen.bag.itemCounts));
        assertEquals(1, BattleSystem.level);
        assertEquals(0, GameScreen.money);
        // her first task: quest 1 runs as she stands on event 7
        waitFor("the first task", () -> QuestManager.questData[2] == 1);
        // questData[2] is quest 1's done byte, at (1 - 1) * 4 + 2.
        assertEquals(0, BagScreen.mainTaskText);
    }

    @Test
    public void b_directionKeysMoveHerAndARockStopsHer() {
        continueAt(0, 9, 12, () -> { });
        walk(DOWN, 9, 13);
        walk(DOWN, 9, 14);
        // (9, 15) is a rock of the map's edge
        long until = System.currentTimeMillis() + 500;
        // Half a second of held DOWN gives her time to try several steps; she must still be on (9,
        // 14).
        hold(DOWN, "half a second against the rock", () -> System.currentTimeMillis() > until);
        assertEquals(9, GameScreen.playerX);
        assertEquals(14, GameScreen.playerY);
        walk(RIGHT, 10, 14);
        walk(UP, 10, 13);
        walk(LEFT, 9, 13);
    }

    @Test
    public void c_aTalkPagesThroughItsLinesAndEnds() {
        continueAt(0, 6, 11, () -> { });
        // the man of event 12 stands at (6, 10)
        hold(UP, "the talk", () -> GameScreen.talkActive);
        String[] lines = GameData.dialogueTable[0];
        assertTrue(lines[0].startsWith((String) game.messageLines.get(0), 2));
        boolean secondShown = false;
        for (int i = 0; i < 20 && GameScreen.talkActive; i++) {
            key(DOWN);
            secondShown |= GameScreen.talkActive && lines[1].startsWith((String) game.messageLines.get(0), 2);
        }
        assertTrue(secondShown);
        assertFalse(GameScreen.talkActive);
        waitFor("the quest's end", () -> !GameScreen.questRunning);
        // he is there to be asked again; fire ends his talk at once
        hold(UP, "the talk again", () -> GameScreen.talkActive);
        key(FIRE);
        assertFalse(GameScreen.talkActive);
    }

    @Test
    public void d_aClosedExitShowsItsNoticeAndAnOpenOneLeadsToTheNextStage() {
        // event 4 of stage 0, the way to the town god, opens once the shopkeeper has talked
        continueAt(0, 0, 7, () -> { });
        // With quest 8 still off, walking off the edge at event 4 only raises the private
        // noticeShown flag, read by reflection, and she stays on stage 0.
        hold(LEFT, "the notice", () -> (Boolean) get(GameScreen.class, game, "noticeShown"));
        assertEquals(0, GameScreen.currentStage);
        // Same cell with quest 8 enabled, so the same move starts the stage change, screen state
        // 5.
        continueAt(0, 0, 7, () -> quest(8, 1, 0));
        hold(LEFT, "the stage change", () -> GameScreen.screenState == 5);
        waitFor("stage 1", () -> GameScreen.screenState == 0);
        assertEquals(1, GameScreen.currentStage);
        // event 1 of stage 1
        assertEquals(15, GameScreen.playerX);
        assertEquals(7, GameScreen.playerY);
    }
}
