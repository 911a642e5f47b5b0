/*
 * Harness shared by the battle tests. start boots the MIDlet headless on a 240 x 320 device and
 * waits for the title; after that, the helpers drive the game only through key events and polling.
 * Every wait goes through waitFor, which polls every 5 ms, fails after 20 seconds, and rethrows
 * any exception that killed a game thread. Key helpers block until the display thread has passed
 * their events, so each step starts only once the game has been handed the previous keys.
 * Reflection helpers reach the private state that the tests read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the emulator without a window (its record stores kept in memory), sends phone
 * keys and waits for the game's state. One game per test class (surefire forks a JVM per class).
 */
public abstract class GameTest {
    /**
     * Raw key codes sent to the emulator's display as they are.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;
    static GameMIDlet midlet;
    static GameScreen game;
    static DisplayAccess keys;
    /**
     * Written by the default handler from whichever thread dies; volatile so that the polling
     * thread sees it.
     */
    static volatile Throwable crash;

    static void start() throws Exception {
        // Registered before the emulator starts, so start-up failures are caught too.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.canvas;
        keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        waitFor("the title menu", () -> GameScreen.screenState == 1 && GameMenuScreen.state == 0 && !GameScreen.menu.inGame);
    }

    /** Deletes the save's record store; the title opens and closes it every frame, so it may be open a moment. */
    static void newRecords() {
        while (true) {
            try {
                // A missing store counts as deleted. Any other failure means the title holds the
                // store open, so it retries every 5 ms.
                RecordStore.deleteRecordStore("BloodFox");
                return;
            } catch (RecordStoreNotFoundException e) {
                return;
            } catch (RecordStoreException e) {
                GameScreen.pauseMs(5);
            }
        }
    }

    /** Writes until the store holds a record: the title opens and closes it every frame, so a write from here can fail. */
    static void save(Runnable write) {
        while (true) {
            // Writes again on every attempt, since a failed write leaves no record.
            write.run();
            try {
                RecordStore store = RecordStore.openRecordStore("BloodFox", true);
                int records = store.getNumRecords();
                store.closeRecordStore();
                if (records > 0) {
                    return;
                }
            } catch (RecordStoreException e) {
                // closed by the title meanwhile: save again
            }
        }
    }

    /** Whether the MIDlet has ended: the emulator then runs its own launcher. */
    static boolean ended() {
        // After the game exits, the emulator's launcher becomes the current MIDlet.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // A dead game thread would never meet the condition, so its exception ends the wait at
            // once as the cause.
            if (crash != null) {
                throw new AssertionError("the game thread died waiting for " + what, crash);
            }
            if (System.currentTimeMillis() > end) {
                // The message gives the screen, menu state, stage and position at the moment of
                // the timeout.
                fail("timed out waiting for " + what + "; screen " + GameScreen.screenState + ", menu " + GameMenuScreen.state
                        + ", stage " + GameScreen.currentStage + " at " + GameScreen.playerX + "," + GameScreen.playerY);
            }
            GameScreen.pauseMs(5);
        }
    }

    /** Presses and releases each key; returns once the game has handled them. */
    static void key(int... codes) {
        for (int code : codes) {
            keys.keyPressed(code);
            keys.keyReleased(code);
            // Waits after each key, so presses never pile up faster than the game reads them.
            handled();
        }
    }

    /** Holds a key down until the condition holds. */
    static void hold(int code, String what, BooleanSupplier done) {
        keys.keyPressed(code);
        try {
            waitFor(what, done);
        } finally {
            keys.keyReleased(code);
            handled();
        }
    }

    /** Waits until the display's event thread, which hands the keys to the game, has passed them. */
    private static void handled() {
        CountDownLatch passed = new CountDownLatch(1);
        // callSerially runs after the events already queued on the display thread, so the latch
        // opens only once the key events ahead of it are delivered.
        Display.getDisplay(midlet).callSerially(passed::countDown);
        waitFor("the keys to be read", () -> passed.getCount() == 0);
    }

    /** Moves the menu cursor down to the item. */
    static void select(int item) {
        // At most six downs. The assertion fails if the item is not reached this way.
        for (int i = 0; i < 6 && GameMenuScreen.selectedIndex != item; i++) {
            key(DOWN);
        }
        assertEquals(item, GameMenuScreen.selectedIndex);
    }

    /** From the map, the in-game menu's "back to the title". */
    static void toTitle() {
        waitFor("the map", () -> GameScreen.screenState == 0 && !GameScreen.questRunning);
        key(MENU);
        // Item 4 of the in-game menu.
        select(4);
        key(FIRE);
        waitFor("the title", () -> GameScreen.screenState == 1 && GameMenuScreen.state == 0 && !GameScreen.menu.inGame);
    }

    /**
     * Puts the heroine at (x, y) of a stage the way a loaded save does: a new game's state, changed
     * by setup, saved by the game's saveGame, then "continue" on the title.
     */
    static void continueAt(int stage, int x, int y, Runnable setup) {
        if (GameScreen.menu.inGame) {
            toTitle();
        }
        // Starts from a new game's state, so only what setup changes carries over into the save.
        game.resetState();
        GameScreen.currentStage = stage;
        GameScreen.playerX = x;
        GameScreen.playerY = y;
        setup.run();
        // The old save is deleted first, so any record that save finds was just written.
        newRecords();
        save(game::saveGame);
        // Title item 1 continues from the save.
        select(1);
        key(FIRE);
        waitFor("stage " + stage, () -> GameScreen.screenState == 0 && GameScreen.currentStage == stage);
    }

    /** Raises her to the level through the game's level-up path, with full HP and MP. */
    static void toLevel(int level) {
        while (BattleSystem.level < level) {
            // Gives exactly what the current level still needs, so each pass raises her one level.
            game.gainExperience(GameScreen.battle.expTable[BattleSystem.level - 1] - BattleSystem.experience);
        }
    }

    static void quest(int id, int enabled, int done) {
        // Four bytes per quest, numbered from 1: byte 1 is enabled and byte 2 is done, so quest 45
        // uses bytes 177 and 178.
        QuestManager.questData[(id - 1) * 4 + 1] = (byte) enabled;
        QuestManager.questData[(id - 1) * 4 + 2] = (byte) done;
    }

    /** Holds a direction key until she stands on (x, y) and has stopped. */
    static void walk(int code, int x, int y) {
        hold(code, "(" + x + ", " + y + ")", () -> GameScreen.playerX == x && GameScreen.playerY == y);
        waitFor("her to stop", () -> game.stepFrames == 0);
    }

    /** Waits for dialogueTable[entry] and pages through it with the down key. */
    static void talk(int entry) {
        String[] lines = GameData.dialogueTable[entry];
        // talkLines is compared by reference, so only this exact entry counts.
        waitFor("talk " + entry, () -> GameScreen.talkActive && get(GameScreen.class, game, "talkLines") == lines);
        // Pages through at most 50 times.
        for (int i = 0; i < 50 && GameScreen.talkActive && get(GameScreen.class, game, "talkLines") == lines; i++) {
            key(DOWN);
        }
    }

    static int phase() {
        return (Integer) get(BattleSystem.class, GameScreen.battle, "phase");
    }

    /** In a battle, waits for her turn and gives command c (0 attack, 1 skill, 2 item, 3 flee). */
    static void command(int c) {
        waitFor("her turn", () -> phase() == 0 && GameScreen.screenState == 3);
        int cursor = (Integer) get(BattleSystem.class, GameScreen.battle, "cursor");
        // Down flips the row bit and right flips the column bit, so only the differing bits are
        // pressed. From cursor 0, command 3 needs down and right; from cursor 3, command 1 needs
        // only down.
        if (((cursor ^ c) & 2) != 0) {
            key(DOWN);
        }
        if (((cursor ^ c) & 1) != 0) {
            key(RIGHT);
        }
        key(FIRE);
    }

    /** Attacks (choosing the first target when asked) until the battle is won or lost. */
    static void fightToTheEnd() {
        while (waitPhase() < 6) {
            command(0);
            // With two enemies standing, fire accepts the first living one, the default target.
            if (phase() == 3) {
                key(FIRE);
            }
        }
    }

    static int waitPhase() {
        // Returns when the game is waiting for a command or the fight has ended.
        waitFor("the battle to wait for a key", () -> phase() == 0 || phase() >= 6);
        return phase();
    }

    /** Presses fire until the screen is no longer the given one. */
    static void fireUntilLeaving(int screen) {
        waitFor("leaving screen " + screen, () -> {
            // Fire is pressed on every poll, about every 5 ms, until the screen changes.
            key(FIRE);
            return GameScreen.screenState != screen;
        });
    }

    static Object get(Class<?> c, Object o, String name) {
        try {
            // Looks up the field on the given class, so private fields are reachable; o is null
            // for static fields.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            // Uses the object's own runtime class, so inherited fields are not found.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object o, String name, Object... args) {
        for (Method m : o.getClass().getDeclaredMethods()) {
            // Takes the first declared method with this name and argument count, whatever its
            // parameter types. Exceptions thrown inside it come back wrapped in the
            // AssertionError.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
