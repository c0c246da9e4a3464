/*
 * Starts a fresh game into the camp before each test and halts it after. Each test then plays the
 * level with keys: the spot focus, the map into stage 4, quick slots 1 and 2, a treasure's bonus
 * items, and the pause menu. Static fields of the screen and stats classes are set directly to set
 * up a case. They are checked again after key presses, each of which Phone follows with about 330
 * ms of pause.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The level, its quick slots and the pause menu, from a new game's camp. */
public class LevelTest {

	private static final String STATS = "app.game.EnemyStats";

	@Before
	public void toCamp() {
		startToMenu();
		newGameToCamp();
	}

	@After
	public void stopGame() {
		stop();
	}

	@Test
	public void spotsTakeTheFocusAndTheMapLeadsToTheNextLevel() {
		Object view = get(game(), "input");
		// The focus wraps: left from spot 0 goes to 7, and right goes back to 0.
		assertEquals(0, getInt(view, "focus"));
		press(LEFT);
		assertEquals(7, getInt(view, "focus"));
		press(RIGHT);
		assertEquals(0, getInt(view, "focus"));
		press(LEFT);
		press(FIRE);
		assertEquals(14, state());
		press(DOWN);
		press(FIRE);
		assertEquals(6, state());
		assertEquals(4, getInt("app.game.GameConfig", "currentStage"));
		// After stage 4 is entered, focusCursor counts 3.
		assertEquals(3, getInt(get(view, "focusCursor"), "count"));
	}

	@Test
	public void quickSlotsUsePotionsAndSkills() {
		runSpot(7);
		press(DOWN);
		press(FIRE);
		assertEquals(4, getInt("app.game.GameConfig", "currentStage"));
		set("game.MainScreen", "slotTypes", new int[]{3, 1, -1, -1, -1});
		set("game.MainScreen", "slotIndices", new int[]{0, 1, -1, -1, -1});
		((int[]) get(screen(), "shopCounts"))[0] = 2;
		set(STATS, "health", 100);
		// Slot 1 holds type 3, index 0. Its use raises health from 100 by 20% of 410, that is 100
		// + 82 = 182, and takes one of the two stacked counts.
		press('1');
		assertEquals(100 + 410 * 20 / 100, getInt(STATS, "health"));
		assertEquals(1, ((int[]) get(screen(), "shopCounts"))[0]);
		// Slot 2 holds type 1, index 1. It takes 30 of 305 energy and sets activeItem to 0, but at
		// energy 20 it changes nothing.
		press('2');
		assertEquals(305 - 30, getInt(STATS, "energy"));
		assertEquals(0, getInt("st.data.Progress", "activeItem"));
		set(STATS, "energy", 20);
		press('2');
		assertEquals(20, getInt(STATS, "energy"));
	}

	@Test
	public void treasureGivesBonusItemsThatAQuickSlotStarts() {
		runSpot(7);
		press(DOWN);
		press(FIRE);
		runSpot(1);
		// Fire is pressed until the treasure event ends, then the test waits out the toast delay
		// so that the next keys count.
		while ((Boolean) get(game(), "transitioning")) {
			press(FIRE);
		}
		waitToastDelay();
		int[] stock = (int[]) get(screen(), "shopStock");
		// The treasure leaves one each of items 4 and 5 in stock.
		assertEquals(1, stock[4]);
		assertEquals(1, stock[5]);
		// the inventory grid: the first bonus item into quick slot 1
		press(RIGHT_SOFT);
		press(RIGHT, 3);
		int[] kinds = (int[]) get(screen(), "rowKinds");
		int cell = 0;
		// Searches for the cell of kind 2 that holds item 4, so the right presses reach it in
		// whatever order the grid lists items.
		while (kinds[cell] != 2 || ((int[]) get(screen(), "itemIndices"))[cell] != 4) {
			cell++;
		}
		// Fire enters the grid, the right presses move to the cell, and three fires follow. After
		// them, slot 1 holds type 2, index 4.
		press(FIRE);
		press(RIGHT, cell);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(2, ((int[]) get("game.MainScreen", "slotTypes"))[0]);
		assertEquals(4, ((int[]) get("game.MainScreen", "slotIndices"))[0]);
		press(RIGHT_SOFT, 2);
		assertEquals(6, state());
		press('1');
		// stock is the array read before the grid was opened, and its entry for item 4 drops to 0
		// once slot 1 is used.
		assertEquals(0, stock[4]);
		int timer = ((int[]) get("game.MainScreen", "bonusTimers"))[0];
		// Timer 0 starts between 480 and 500, and it is lower after 500 ms.
		assertTrue(timer > 480 && timer < 500);
		pause(500);
		assertTrue(((int[]) get("game.MainScreen", "bonusTimers"))[0] < timer);
	}

	@Test
	public void pauseMenuTabsSlotsAndSystemMenu() {
		// The right softkey moves from state 6 to 7 and back, then opens the menu again.
		press(RIGHT_SOFT);
		assertEquals(7, state());
		press(RIGHT_SOFT);
		assertEquals(6, state());
		press(RIGHT_SOFT);
		((boolean[]) get(screen(), "itemLearned"))[1] = true;
		press(RIGHT, 2);
		assertEquals(2, getInt(screen(), "tabIndex"));
		press(DOWN);
		press(FIRE);
		assertTrue((Boolean) get(screen(), "slotPickerOpen"));
		press(RIGHT);
		press(FIRE);
		// In the picker, right then fire puts type 1, index 1 into slot 2.
		assertEquals(1, ((int[]) get("game.MainScreen", "slotTypes"))[1]);
		assertEquals(1, ((int[]) get("game.MainScreen", "slotIndices"))[1]);
		press(RIGHT);
		assertEquals(4, ((int[]) get(screen(), "rowKinds")).length);
		press(FIRE);
		assertTrue((Boolean) get(screen(), "gridActive"));
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		assertTrue("the description shows", (Boolean) get(screen(), "menuOpen"));
		pause(600);
		press(FIRE);
		press(RIGHT_SOFT);
		assertFalse((Boolean) get(screen(), "gridActive"));
		press(RIGHT);
		assertEquals(4, getInt(screen(), "tabIndex"));
		// The first line of tab 4's help text equals entry 29 of Save.texts.
		assertEquals(get("game.Save", "texts", 29), call(get(screen(), "helpText"), "getLine", 0));
		press(RIGHT);
		// On the last tab, four downs and two fires lead back to the menu, state 2.
		press(DOWN, 4);
		press(FIRE);
		press(FIRE);
		assertEquals(2, state());
	}
}
