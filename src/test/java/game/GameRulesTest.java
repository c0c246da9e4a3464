/*
 * Shares one game for the whole class, started into the camp before all tests and halted after.
 * The tests call the level screen's helpers by name through reflection and check their results.
 * They cover list building, effect costs and clamping, map paging, the inventory grid's keys and
 * the event script runner. Fields that a test writes, such as the learned and owned flags or the
 * stock counts, stay written for the tests that JUnit runs after it. screen() is read again at
 * each step, so a check always sees the game's current screen.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the level's screens rest on, in a game started into the camp. */
public class GameRulesTest {

	/**
	 * Both names are passed as String owners, which Phone reads as static targets.
	 */
	private static final String MAIN = "game.MainScreen";

	private static final String STATS = "app.game.EnemyStats";

	@BeforeClass
	public static void toCamp() {
		startToMenu();
		newGameToCamp();
	}

	@AfterClass
	public static void stopGame() {
		stop();
	}

	/**
	 * Builds the list for a mode and joins the two arrays it fills, so that one string checks
	 * both. For example, "[3, 3][0, 1]" means two rows of kind 3 that hold items 0 and 1.
	 */
	private static String list(int mode) {
		call(screen(), "buildList", mode);
		return Arrays.toString((int[]) get(screen(), "rowKinds")) + Arrays.toString((int[]) get(screen(), "itemIndices"));
	}

	@Test
	public void buildListModes() {
		// Mode 0 leaves out items 2 and 5, which mode 1 keeps; both modes give rows of kind 3.
		assertEquals("[3, 3, 3, 3][0, 1, 3, 4]", list(0));
		assertEquals("[3, 3, 3, 3, 3, 3][0, 1, 2, 3, 4, 5]", list(1));
		call(screen(), "buildList", 2);
		// Only the length of mode 2's list is checked.
		assertEquals(9, ((int[]) get(screen(), "itemIndices")).length);
		assertEquals("[1, 1, 1, 1, 1, 1][0, 1, 2, 3, 4, 5]", list(3));
		((boolean[]) get(screen(), "itemLearned"))[4] = true;
		// Only item 4 is marked learned here, and mode 4 then gives a single row of kind 1.
		assertEquals("[1][4]", list(4));
		((boolean[]) get(screen(), "itemOwned"))[2] = true;
		assertEquals("[4][2]", list(7));
		// The counts are changed in place in the screen's own array, so the next buildList sees
		// them without a set call.
		int[] stock = (int[]) get(screen(), "shopStock");
		Arrays.fill(stock, 0);
		stock[1] = 2;
		stock[6] = 1;
		stock[7] = 1;
		stock[8] = 1;
		((int[]) get(screen(), "shopCounts"))[5] = 3;
		((int[]) get(screen(), "mapLevels"))[0] = 1;
		// kind-3 stacks, then kind-2 stock without items 6 and 7, then maps
		assertEquals("[3, 2, 2, 0][5, 1, 8, 0]", list(8));
	}

	@Test
	public void effectsNeedEnergyAndRestoresStopAtTheMaximum() {
		set(STATS, "energy", 21);
		assertTrue((Boolean) call(MAIN, "useEffect", 8));
		set(STATS, "energy", 20);
		assertFalse((Boolean) call(MAIN, "useEffect", 8));
		assertTrue((Boolean) call(MAIN, "useEffect", 10));
		assertFalse((Boolean) call(MAIN, "useEffect", 7));
		set(STATS, "energy", 31);
		assertTrue((Boolean) call(MAIN, "useEffect", 15));
		set(STATS, "maxHealth", 400);
		set(STATS, "health", 350);
		// At health 350 of 400, effect 25 returns false, yet health ends at exactly 400.
		assertFalse((Boolean) call(MAIN, "useEffect", 25));
		assertEquals(400, getInt(STATS, "health"));
		set(STATS, "maxEnergy", 300);
		set(STATS, "energy", 10);
		call(MAIN, "useEffect", 28);
		// Energy 10 with a maximum of 300 ends at 160 after effect 28.
		assertEquals(160, getInt(STATS, "energy"));
		// subtractClamped(5, 10) stops at 0, and addClamped(90, 20, 100) caps 110 at 100.
		assertEquals(0, call(MAIN, "subtractClamped", 5, 10));
		assertEquals(100, call(MAIN, "addClamped", 90, 20, 100));
	}

	@Test
	public void mapPagesStartAtZeroFollowTheCursorAndStopAtTheLastFullPage() {
		// The page size is read from the game, so the checks hold for any size p. For example,
		// with p = 5: selecting 4 keeps the start at 0, selecting 19 moves it to 15, and selecting
		// 5 moves it to 5.
		int page = getInt(MAIN, "MAP_PAGE_SIZE");
		call(screen(), "selectMap", page - 1);
		assertEquals(0, getInt(screen(), "mapPageStart"));
		call(screen(), "selectMap", 19);
		assertEquals(20 - page, getInt(screen(), "mapPageStart"));
		// This step runs only when p lies below 20 - p, so that the last-page rule cannot hide it.
		if (page < 20 - page) {
			call(screen(), "selectMap", page);
			assertEquals(page, getInt(screen(), "mapPageStart"));
		}
	}

	@Test
	public void inventoryGridWrapsAndLeavesUpwards() {
		press(RIGHT_SOFT);
		press(RIGHT, 3);
		press(FIRE);
		assertEquals(0, getInt(screen(), "subCursor"));
		press(LEFT);
		// Left from cell 0 wraps to 34, and right from 34 wraps back to 0.
		assertEquals(34, getInt(screen(), "subCursor"));
		press(RIGHT);
		assertEquals(0, getInt(screen(), "subCursor"));
		press(DOWN);
		// Down from cell 0 lands on 7, and up returns to 0.
		assertEquals(7, getInt(screen(), "subCursor"));
		press(UP);
		assertEquals(0, getInt(screen(), "subCursor"));
		// A second up leaves the grid instead of wrapping.
		press(UP);
		assertFalse((Boolean) get(screen(), "gridActive"));
		press(RIGHT_SOFT);
		assertEquals(6, state());
	}

	/**
	 * Copies the runner's events into a 40-entry array and puts the script at entry 39. The copy
	 * is stored back into the runner, because runEvent reads that field, and then event 39 is run.
	 */
	private void runScript(String script) {
		Object runner = get(game(), "transition");
		String[] events = (String[]) get(runner, "events");
		String[] more = Arrays.copyOf(events, 40);
		more[39] = script;
		set(runner, "events", more);
		call(game(), "runEvent", 39, true);
	}

	@Test
	public void runnerWaitsFadesOffersAChoiceAndEndsWhenItCloses() {
		runScript("W6|F|C0,16,44");
		pause(200);
		assertEquals(3, phase());
		assertTrue((Boolean) get("game.Backdrop", "busy"));
		// These loops poll every 10 ms with no time limit.
		while (phase() == 3) {
			pause(10);
		}
		// At least 6 fade frames have passed by the time phase 3 ends.
		assertTrue(getInt(game(), "fadeFrame") >= 6);
		assertEquals(2, phase());
		while (phase() == 2) {
			pause(10);
		}
		assertEquals(4, phase());
		assertFalse((Boolean) get(get(game(), "transition"), "busy"));
		press(RIGHT_SOFT);
		assertFalse((Boolean) get(game(), "transitioning"));
		assertFalse((Boolean) get("game.Backdrop", "busy"));
		// This script reaches phase 1, and key 0 ends it with Save.step at 9.
		runScript("D14|U9");
		pause(200);
		assertEquals(1, phase());
		press('0');
		assertFalse((Boolean) get(game(), "transitioning"));
		assertEquals(9, getInt("game.Save", "step"));
	}
}
