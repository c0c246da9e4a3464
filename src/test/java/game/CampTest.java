/*
 * Starts a new game at the camp before each test and runs its spots' events, checking through
 * reflection the choice phase and type, the states each option opens, the dialog text built from
 * Save.texts, and the stock, coin and item arrays the lists and shops change.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The camp's spots: choices, the buy and upgrade lists, the shop and the key shop. */
public class CampTest {

	@Before
	public void toCamp() {
		startToMenu();
		newGameToCamp();
	}

	@After
	public void stopGame() {
		stop();
	}

	/**
	 * The stock array the lists spend from and the key shop adds to; index 8 holds the gold keys.
	 */
	private int[] stock() {
		return (int[]) get(screen(), "shopStock");
	}

	/**
	 * The first line of the screen's dialog panel, where purchase answers appear.
	 */
	private String dialog() {
		return (String) call(get(screen(), "dialogText"), "getLine", 0);
	}

	private String text(int i) {
		return (String) get("game.Save", "texts", i);
	}

	/** Waits out an open toast. */
	private void closeToast() {
		// levelKeys drops keys while menuOpen is set or toastDelay, counted down once per
		// Game.update, is above zero, so a key pressed earlier would be lost.
		while ((Boolean) get(screen(), "menuOpen") || getInt("game.Save", "toastDelay") > 0) {
			pause(50);
		}
	}

	/** Closes a message that waits for a key. */
	private void dismiss() {
		pause(500);
		press(FIRE);
	}

	@Test
	public void choicesDispatchByTypeAndOption() {
		runSpot(0);
		// Spot 0's choice command sets phase 4 and choice type 0, a buy or upgrade list.
		assertEquals(4, phase());
		assertEquals(0, getInt("game.Save", "choiceType"));
		press(RIGHT_SOFT);
		assertFalse((Boolean) get(game(), "transitioning"));
		press(FIRE);
		press(FIRE);
		assertEquals(12, state());
		assertEquals(2, getInt(screen(), "subMode"));
		press(RIGHT_SOFT);
		assertEquals(6, state());
		// the second option runs the teacher's introduction, which starts tutorial step 7
		press(FIRE);
		press(DOWN);
		press(FIRE);
		// Phase 1 is a dialogue; once digit 0 ends it, a later command of the event sets Save.step
		// to 7.
		assertEquals(1, phase());
		press('0');
		assertEquals(7, getInt("game.Save", "step"));
		runSpot(3);
		press(FIRE);
		assertEquals(13, state());
		assertEquals(1, getInt(screen(), "subMode"));
		dismiss();
		press(RIGHT_SOFT);
		runSpot(4);
		press(FIRE);
		assertEquals(21, state());
		press(RIGHT_SOFT);
		set("app.game.EnemyStats", "health", 10);
		// With health set to 10, the rest spot's first option fills it back to maxHealth and shows
		// text 39.
		runSpot(5);
		press(FIRE);
		assertEquals(getInt("app.game.EnemyStats", "maxHealth"), getInt("app.game.EnemyStats", "health"));
		assertEquals(text(39), dialog());
		closeToast();
		assertFalse((Boolean) get(game(), "transitioning"));
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals(10, state());
		press(RIGHT_SOFT);
		assertEquals(6, state());
	}

	@Test
	public void buyAndUpgradeListsChargeTheirCurrencies() {
		// upgrading equipment before owning any: the empty list's message
		runSpot(3);
		press(FIRE);
		assertEquals(text(24) + text(26), dialog());
		dismiss();
		press(RIGHT_SOFT);
		runSpot(0);
		press(FIRE);
		assertEquals(6, ((int[]) get(screen(), "itemIndices")).length);
		press(FIRE);
		press(FIRE);
		// The first buy spends all of stock 0 and learns item 0; its message holds the number 3
		// between texts 3 and 5.
		assertEquals(0, stock()[0]);
		assertTrue(((boolean[]) get(screen(), "itemLearned"))[0]);
		assertEquals(text(3) + 3 + text(5), dialog());
		closeToast();
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertFalse(((boolean[]) get(screen(), "itemLearned"))[1]);
		assertEquals(text(1) + 5 + text(5), dialog());
		closeToast();
		press(RIGHT_SOFT);
		runSpot(2);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(2, ((int[]) get(screen(), "itemLevels"))[0]);
		assertEquals(0, stock()[1]);
		closeToast();
		press(FIRE);
		press(FIRE);
		assertEquals(text(10) + 2 + text(8), dialog());
		closeToast();
		press(RIGHT_SOFT);
		// tutorial step 8: only the first piece of equipment can be bought
		set("game.Save", "step", 8);
		// At tutorial step 8, buying the second piece gives text 57 and leaves stock 2 at 3.
		runSpot(1);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertEquals(text(57), dialog());
		assertEquals(3, stock()[2]);
	}

	@Test
	public void shopSellsForCoins() {
		runSpot(6);
		// Spot 6's shop command opens state 11 with shop kind 0, the four-row shop.
		assertEquals(11, state());
		assertEquals(4, ((int[]) get(screen(), "rowKinds")).length);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(text(49), dialog());
		closeToast();
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		assertEquals(350, getInt("game.MainScreen", "coins"));
		assertEquals(1, ((int[]) get(screen(), "shopCounts"))[0]);
		closeToast();
		press(FIRE);
		press(RIGHT, 10);
		press(FIRE);
		press(FIRE);
		// After ten presses of right the purchase is refused with text 48, and the coins stay at
		// 350.
		assertEquals(text(48), dialog());
		assertEquals(350, getInt("game.MainScreen", "coins"));
		closeToast();
		// the answered purchase closed the count popup, so the right softkey leaves the shop
		press(RIGHT_SOFT);
		assertEquals(6, state());
	}

	@Test
	public void shopOpensOnItsFirstRowAfterAListLeftLower() {
		runSpot(0);
		press(FIRE);
		press(DOWN, 5);
		assertEquals(2, getInt(screen(), "listScroll"));
		press(RIGHT_SOFT);
		runSpot(6);
		assertEquals(11, state());
		// The shop command resets subCursor and listScroll, so the scroll of 2 left by the list
		// does not carry over.
		assertEquals(0, getInt(screen(), "subCursor"));
		assertEquals(0, getInt(screen(), "listScroll"));
		press(RIGHT_SOFT);
		assertEquals(6, state());
	}

	@Test
	public void keyShopSellsGoldKeysAt300() {
		runSpot(4);
		press(FIRE);
		assertEquals(21, state());
		press(FIRE);
		press(FIRE);
		assertEquals(1, stock()[8]);
		// One key at 300 leaves 100 coins, too few for a second, which is refused with text 48.
		assertEquals(100, getInt("game.MainScreen", "coins"));
		closeToast();
		press(FIRE);
		press(FIRE);
		assertEquals(text(48), dialog());
		assertEquals(1, stock()[8]);
		closeToast();
		press(RIGHT_SOFT);
		assertEquals(6, state());
	}
}
