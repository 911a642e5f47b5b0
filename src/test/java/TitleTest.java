/*
 * Walks the title menu in name order on one game. It covers the sound setting, the help and about
 * pages with their paging, and the wrap-around of the menu cursor with and without a save record,
 * then exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu, first without a save (five items), then with one (six). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void a_soundOffStopsTheMusicAndOnStartsIt() {
        assertTrue(GameScreen.sound.isPlaying());
        select(1);
        key(FIRE, DOWN, BACK);
        assertFalse(GameScreen.menu.soundOn);
        assertFalse(GameScreen.sound.isPlaying());
        assertEquals(0, GameMenuScreen.state);
        key(FIRE, UP, BACK);
        assertTrue(GameScreen.menu.soundOn);
        assertTrue(GameScreen.sound.isPlaying());
    }

    @Test
    public void b_helpAndAboutOpenScrollAndClose() {
        // the emulator's font fits every help text in the window: a doubled one takes two pages
        GameScreen.menu.messages[0] = GameScreen.menu.messages[1] + GameScreen.menu.messages[0];
        select(2);
        key(FIRE);
        assertEquals(3, GameMenuScreen.state);
        key(FIRE);
        assertTrue(GameScreen.talkActive);
        int lines = game.messageLines.size();
        assertTrue(lines > game.pageSize);
        key(DOWN);
        // DOWN moves by a whole page, and a second DOWN on the last page stays put.
        assertEquals(game.pageSize, game.scrollOffset);
        key(DOWN);
        assertEquals(game.pageSize, game.scrollOffset);
        key(UP);
        assertEquals(0, game.scrollOffset);
        key(BACK);
        assertFalse(GameScreen.talkActive);
        assertEquals(0, game.messageLines.size());
        assertEquals(3, GameMenuScreen.state);
        key(BACK);
        assertEquals(0, GameMenuScreen.state);
        // BACK returns to state 0 with the cursor still on the item that was opened.
        assertEquals(2, GameMenuScreen.selectedIndex);

        key(DOWN, FIRE);
        assertTrue(GameScreen.talkActive);
        assertTrue(game.messageLines.size() > 0);
        key(BACK);
        assertFalse(GameScreen.talkActive);
        assertEquals(0, GameMenuScreen.state);
        assertEquals(3, GameMenuScreen.selectedIndex);
    }

    @Test
    public void c_introLeadsToTheTitleWithFiveItemsOrSixWithASave() {
        select(0);
        key(UP);
        // UP from the first item wraps to the last, index 4 of five items.
        assertEquals(4, GameMenuScreen.selectedIndex);
        key(DOWN);
        assertEquals(0, GameMenuScreen.selectedIndex);
        save(() -> {
            try {
                // A single one-byte record is enough for the title to count a save and show a
                // sixth item.
                RecordStore.openRecordStore("BloodFox", true).addRecord(new byte[1], 0, 1);
            } catch (RecordStoreException e) {
                // closed by the title meanwhile
            }
        });
        key(UP);
        // With the save there are six items, so UP wraps to index 5.
        assertEquals(5, GameMenuScreen.selectedIndex);
        key(DOWN);
        assertEquals(0, GameMenuScreen.selectedIndex);
    }

    @Test
    public void d_exitEndsTheMidlet() {
        select(5);
        key(FIRE);
        waitFor("the MIDlet to end", GameTest::ended);
    }
}
