/*
 * Checks two quest chains end to end on one running game. The first is the tree granny's
 * three-question quiz, passed once and then failed. The second is the demon king's survival
 * battle, carried through the ending text and the win picture back to the title. The helpers
 * continue at a chosen cell with quest rows preset, then press keys and wait on the game's static
 * and private fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tree granny's quiz (quest 44, stage 4), and the demon king and the ending. */
public class QuestTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /** The granny (event 4) stands at (6, 12); quest 44 is hers. */
    static void askTheGranny() {
        // Continues below her at (6, 13) with quest 44 enabled and not done, so each call opens
        // the quiz again even after it was won.
        continueAt(4, 6, 13, () -> quest(44, 1, 0));
        hold(UP, "the granny", () -> GameScreen.talkActive);
        talk(4);
        waitFor("the quiz", () -> game.dialogActive);
    }

    /** Moves to the right answer line, or to another one, of the question shown and picks it. */
    static void answer(boolean right) {
        byte question = (Byte) get(GameScreen.class, game, "quizQuestion");
        int line = ((byte[]) get(GameScreen.class, game, "quizAnswerLine"))[question];
        int chosen = right ? line : line == 1 ? 2 : 1;
        // Presses DOWN at most 20 times, until the private cursor field talkLineIndex reaches the
        // chosen line.
        for (int i = 0; i < 20 && (Byte) get(GameScreen.class, game, "talkLineIndex") != chosen; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    @Test
    public void threeRightAnswersPassTheQuizAndAWrongOneFailsIt() {
        askTheGranny();
        for (int round = 1; round <= 3; round++) {
            assertEquals(round, game.dialogRound);
            answer(true);
        }
        assertFalse(game.dialogActive);
        assertTrue(game.dialogPassed);
        talk(5);
        waitFor("the quest's end", () -> !GameScreen.questRunning);
        assertEquals(1, GameScreen.bag.itemCounts[56]);
        assertEquals(3, BagScreen.mainTaskText);
        assertEquals(4, GameScreen.quests.hiddenTaskStage);
        // Quest 44's done byte is at (44 - 1) * 4 + 2 = 174.
        assertEquals(1, QuestManager.questData[(44 - 1) * 4 + 2]);

        askTheGranny();
        answer(true);
        answer(false);
        assertFalse(game.dialogActive);
        assertFalse(game.dialogPassed);
        talk(6);
        waitFor("the quest's end", () -> !GameScreen.questRunning);
        // The failed second run still leaves one fruit, item 56, the count from the first pass.
        assertEquals(1, GameScreen.bag.itemCounts[56]);
    }

    @Test
    public void theDemonKingSurvivedLeadsToTheEndingTheWinPictureAndTheTitle() {
        // the demon king (event 4 of stage 19) stands at (9, 12); she must live through his three blows
        continueAt(19, 9, 13, () -> {
            toLevel(5);
            GameScreen.bag.skillIds[5] = 1;
            GameScreen.battle.firstEventDone = GameScreen.battle.secondEventDone = GameScreen.battle.thirdEventDone = true;
        });
        hold(UP, "the demon king", () -> GameScreen.talkActive);
        talk(28);
        waitFor("the battle", () -> GameScreen.screenState == 3);
        // the golden shield, with the three hidden bosses' flags, takes all of his blows
        command(1);
        key(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        fightToTheEnd();
        assertEquals(6, phase());
        fireUntilLeaving(3);
        talk(29);
        waitFor("the ending text", () -> GameScreen.screenState == 8);
        assertEquals(GameScreen.menu.messages[4].substring(0, 13), game.scrollLines[0]);
        fireUntilLeaving(8);
        // After the ending text, screen 9 holds the win picture, read by reflection; leaving it
        // returns to screen 1 with the menu at state 0 and no game in progress.
        assertEquals(9, GameScreen.screenState);
        assertNotNull(get(GameScreen.class, game, "winImage"));
        fireUntilLeaving(9);
        assertEquals(1, GameScreen.screenState);
        assertEquals(0, GameMenuScreen.state);
        assertFalse(GameScreen.menu.inGame);
    }
}
