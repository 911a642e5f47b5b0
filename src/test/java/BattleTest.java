/*
 * Plays real fights in the emulator: random encounters on stage 2 and the quest fight against the
 * old demon on stage 4. The tests check commands, damage ranges, rewards, the shield and defeat.
 * All tests run in name order in one game started once, and each places the heroine again through
 * continueAt. Battle state is read from private fields of GameScreen.battle by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles and the damage rules: random battles on stage 2, the old demon of stage 4. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /** Walks up and down column 5 of stage 2 until an encounter begins. */
    static void meetEnemies() {
        // after a battle the map drops the key held, once
        waitFor("the map", () -> GameScreen.screenState == 0 && !BattleSystem.stopRequested);
        // At most six legs between rows 2 and 17. Each leg ends at that row or as soon as the
        // screen leaves the map.
        for (int i = 0; i < 6 && GameScreen.screenState == 0; i++) {
            int y = i % 2 == 0 ? 2 : 17;
            hold(i % 2 == 0 ? UP : DOWN, "an encounter", () -> GameScreen.playerY == y || GameScreen.screenState != 0);
        }
        waitFor("the battle", () -> GameScreen.screenState == 3);
    }

    static int enemyHp() {
        // A missing second enemy holds 0, so the sum works for one enemy or two.
        int[] hp = (int[]) get(BattleSystem.class, GameScreen.battle, "enemyHp");
        return hp[0] + hp[1];
    }

    static int damage() {
        // The last blow dealt, whether by her or to her.
        return (Integer) get(BattleSystem.class, GameScreen.battle, "damage");
    }

    /** The old demon (event 5 of stage 4, quest 45, which needs the fruit) stands at (6, 2). */
    static void meetTheOldDemon(int level, Runnable setup) {
        // She starts one step below the demon at (6, 2) and walks up into it.
        continueAt(4, 6, 3, () -> {
            toLevel(level);
            // Quest 45 is enabled but not yet done.
            quest(45, 1, 0);
            GameScreen.bag.addItem(56, 1);
            setup.run();
        });
        hold(UP, "the old demon", () -> GameScreen.screenState != 0);
        waitFor("the battle", () -> GameScreen.screenState == 3);
        // 59 lies in the boss range of 58 and above.
        assertEquals(59, GameScreen.battle.enemyId);
    }

    @Test
    public void a_randomBattleTakesEachCommandAndVictoryGivesExperienceGoldAndALevel() {
        int[] stats = GameScreen.battle.stats;
        // a cloak of 240 defence: every blow of stage 2's enemies takes 1 HP
        continueAt(2, 5, 10, () -> {
            GameScreen.bag.equippedSlots[1] = 13;
            GameScreen.battle.recalcStats();
            stats[0] = 200;
            GameScreen.bag.addItem(39, 2);
            // One short of the 30 needed for level 2, so any win levels her up.
            BattleSystem.experience = 29;
        });
        meetEnemies();
        int blows = GameScreen.battle.extraEnemy + 1;
        command(2);
        key(FIRE);
        assertEquals(1, GameScreen.bag.itemCounts[39]);
        waitPhase();
        // Item 39 is expected to give back 30 HP, after which each living enemy takes 1.
        assertEquals(200 + 30 - blows, stats[0]);

        int hp = enemyHp(), mp = stats[1];
        command(1);
        // The first fire picks the first skill. The second fire chooses a target if two enemies
        // stand; otherwise it arrives during the action, which ignores keys.
        key(FIRE, FIRE);
        // The first skill costs 10 MP.
        assertEquals(mp - 10, stats[1]);
        waitPhase();
        assertTrue(enemyHp() < hp);

        hp = enemyHp();
        int gold = GameScreen.money;
        fightToTheEnd();
        assertTrue(enemyHp() < hp);
        assertEquals(6, phase());
        int gained = (Integer) get(BattleSystem.class, GameScreen.battle, "gained");
        assertEquals(2, BattleSystem.level);
        // Level 2 costs 30, and the rest of the gain carries over.
        assertEquals(29 + gained - 30, BattleSystem.experience);
        assertEquals(gold + (Integer) get(BattleSystem.class, GameScreen.battle, "gold"), GameScreen.money);
        // The level-up refilled her HP.
        assertEquals(stats[2], stats[0]);
        fireUntilLeaving(3);

        meetEnemies();
        int experience = BattleSystem.experience;
        command(3);
        // Flight fails half the time and hands the turn over. Fire is pressed again whenever the
        // commands return, since the cursor is still on flee.
        waitFor("a flight", () -> {
            if (phase() == 0) {
                key(FIRE);
            }
            return GameScreen.screenState != 3;
        });
        waitFor("the map", () -> GameScreen.screenState == 0);
        // Flight gives no experience.
        assertEquals(experience, BattleSystem.experience);
    }

    @Test
    public void b_aWonQuestBattleLetsItsQuestGoOn() {
        meetTheOldDemon(20, () -> { });
        // no flight from a quest battle
        command(3);
        assertEquals(0, phase());
        fightToTheEnd();
        assertEquals(6, phase());
        fireUntilLeaving(3);
        waitFor("the quest's end", () -> GameScreen.screenState == 0 && !GameScreen.questRunning);
        // The win set firstEventDone, and the quest cleared the demon's tile and marked quest 45
        // done.
        assertTrue(GameScreen.battle.firstEventDone);
        assertEquals(0, SceneRenderer.layerObject[6][2]);
        assertEquals(0, QuestManager.questData[(45 - 1) * 4 + 1]);
        assertEquals(1, QuestManager.questData[(45 - 1) * 4 + 2]);
    }

    @Test
    public void c_blowsLoseHalfToTheGoldenShieldAndAllOnceTheThreeBossesAreDown() {
        // level 5: attack 230, defence 140; the old demon: attack 160-180, defence 40-60
        meetTheOldDemon(5, () -> GameScreen.bag.skillIds[5] = 1);
        int[] stats = GameScreen.battle.stats;
        int hp = stats[0], enemy = enemyHp();
        command(0);
        waitPhase();
        // Her blow: 207 to 253, minus half of 40 to 60.
        assertTrue(enemy - enemyHp() >= 230 * 90 / 100 - 30 && enemy - enemyHp() <= 230 * 110 / 100 - 20);
        // Once her turn returns, the last blow is the demon's on her: 160 to 180 minus half of
        // 140.
        assertTrue(damage() >= 160 - 70 && damage() <= 180 - 70);
        assertEquals(hp - damage(), stats[0]);

        hp = stats[0];
        command(1);
        // The list cursor cannot pass the last entry, so three downs stop on it, skill 5.
        key(DOWN, DOWN, DOWN, FIRE);
        waitPhase();
        assertEquals(hp - damage(), stats[0]);
        // The shield halves the blow, so 90 to 110 becomes 45 to 55.
        assertTrue(damage() >= 45 && damage() <= 55);

        hp = stats[0];
        GameScreen.battle.firstEventDone = GameScreen.battle.secondEventDone = GameScreen.battle.thirdEventDone = true;
        command(0);
        waitPhase();
        // The shield is still up for two more enemy turns, and with the three events done it
        // blocks the blow entirely.
        assertEquals(hp, stats[0]);
        // she ends the fight at once
        stats[4] = 100000;
        fightToTheEnd();
        fireUntilLeaving(3);
    }

    @Test
    public void d_defeatShowsTheGameOverPictureThenTheTitle() {
        // The assertions expect her to lose at level 1.
        meetTheOldDemon(1, () -> { });
        fightToTheEnd();
        assertEquals(7, phase());
        assertEquals(0, GameScreen.battle.stats[0]);
        fireUntilLeaving(3);
        assertEquals(1, GameScreen.screenState);
        // Menu state 8 shows a scene image; fire then returns to the title.
        assertEquals(8, GameMenuScreen.state);
        assertNotNull(GameScreen.menu.sceneImage);
        assertFalse(GameScreen.questRunning);
        key(FIRE);
        assertEquals(0, GameMenuScreen.state);
        assertFalse(GameScreen.menu.inGame);
    }
}
