/*
 * Plays the stage 0 shops and the bag screen on one running game. She buys from the weapon seller
 * until the money runs short and sells to the junk buyer. Then she equips an item, uses potions,
 * unequips, and reads the stats and task pages. Money and stats are checked after each key, so
 * every expected number follows the prices and item effects in the game's tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The two shops of stage 0 and the bag. */
public class ShopBagTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void theWeaponShopSellsWhatSheCanAffordAndTheJunkBuyerBuys() {
        // the weapon seller (event 8) stands at (5, 3); the shopkeeper's quest is over, so the
        // junk buyer answers at his place (event 11, (4, 6))
        continueAt(0, 5, 4, () -> {
            GameScreen.money = 150;
            GameScreen.bag.addItem(39, 1);
            quest(4, 0, 1);
        });
        hold(UP, "the weapon seller", () -> GameScreen.talkActive);
        talk(30);
        waitFor("the shop that sells", () -> GameScreen.screenState == 4);
        // the first item on offer is item 0 for 100
        key(MENU);
        assertEquals(1, GameScreen.bag.itemCounts[0]);
        // 150 - 100 = 50, and the second press cannot afford another 100, so the count and the
        // money stay.
        assertEquals(50, GameScreen.money);
        key(MENU);
        assertEquals(1, GameScreen.bag.itemCounts[0]);
        assertEquals(50, GameScreen.money);
        key(BACK);
        assertEquals(0, GameScreen.screenState);

        // The quest that opened the shop is still running after it closes, and she moves only once
        // that quest has ended.
        waitFor("the quest's end", () -> !GameScreen.questRunning);
        walk(DOWN, 5, 7);
        walk(LEFT, 4, 7);
        hold(UP, "the junk buyer", () -> GameScreen.talkActive);
        talk(31);
        waitFor("the shop that buys", () -> GameScreen.screenState == 6);
        // item 39 sells for 3, then the cursor steps back onto item 0, which sells for 20
        key(DOWN, MENU, MENU);
        assertEquals(0, GameScreen.bag.itemCounts[39]);
        assertEquals(0, GameScreen.bag.itemCounts[0]);
        // 50 + 3 + 20 = 73.
        assertEquals(73, GameScreen.money);
        key(BACK);
        assertEquals(0, GameScreen.screenState);
    }

    @Test
    public void theBagEquipsUsesAPotionAndShowsTheStatsAndTheTask() {
        continueAt(0, 9, 10, () -> {
            GameScreen.battle.stats[0] = 200;
            GameScreen.bag.addItem(0, 1);
            GameScreen.bag.addItem(39, 2);
            GameScreen.bag.addItem(40, 1);
        });
        int[] stats = GameScreen.battle.stats;
        assertEquals(50, stats[4]);
        key(BACK);
        select(3);
        key(FIRE);
        assertEquals(2, GameScreen.screenState);
        key(MENU);
        assertEquals(0, GameScreen.bag.equippedSlots[0]);
        assertEquals(0, GameScreen.bag.itemCounts[0]);
        // Equipping item 0 takes it out of the bag into slot 0 and raises stats[4] from 50 to 70.
        assertEquals(70, stats[4]);
        assertEquals(80, stats[5]);
        assertEquals(45, stats[6]);
        // the two potions are left on the list; once the bottom one is used up, the cursor steps
        // back onto the other
        key(DOWN, MENU, MENU);
        assertEquals(0, GameScreen.bag.itemCounts[40]);
        assertEquals(1, GameScreen.bag.itemCounts[39]);
        // The two potions together bring HP from 200 to 290.
        assertEquals(290, stats[0]);

        key(BACK);
        select(0);
        key(FIRE, MENU);
        // Unequipping puts the item back in the bag, leaves -1 in the slot and returns stats[4] to
        // 50.
        assertEquals(-1, GameScreen.bag.equippedSlots[0]);
        assertEquals(1, GameScreen.bag.itemCounts[0]);
        assertEquals(50, stats[4]);

        key(BACK);
        select(1);
        key(FIRE);
        String text = String.join("", game.messageLines);
        assertTrue(text, text.startsWith("\u751f\u547d\uff1a290 / 300\u9b54\u6cd5\uff1a60 / 60"));
        // The joined stats text must hold no raw /n marks, since wrapping turns them into line
        // breaks.
        assertTrue(text, text.endsWith("\u91d1\u5e01\uff1a0") && !text.contains("/n"));
        assertTrue(game.messageLines.size() > 6);
        key(DOWN);
        // There are more than six lines, so one DOWN scrolls by a six-line page.
        assertEquals(6, game.scrollOffset);

        key(BACK);
        select(4);
        key(FIRE);
        assertEquals(GameData.questTexts[0], String.join("", game.messageLines));
        key(BACK);
        assertEquals(0, GameScreen.screenState);
        // Going back to the map clears the message lines.
        assertTrue(game.messageLines.isEmpty());
    }
}
