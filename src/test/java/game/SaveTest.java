package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** The three save slots: save, load from the game menu and the main menu, delete, and a restart. */
public class SaveTest {

	private static final String MAIN = "game.MainScreen";

	@After
	public void stopGame() {
		stop();
	}

	private String dialog() {
		return (String) call(get(screen(), "dialogText"), "getLine", 0);
	}

	private boolean saved(int slot) {
		return (Integer) call("app.game.GameCanvas", "readBits", 321, slot) > 0;
	}

	/** Opens the game menu's system tab and chooses a row. */
	private void systemMenu(int row) {
		press(RIGHT_SOFT);
		press(LEFT);
		press(DOWN, row);
		press(FIRE);
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		f.delete();
	}

	@Test
	public void savedGameComesBackFromBothMenusAndAfterARestart() {
		deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
		startToMenu("file");
		newGameToCamp();
		((boolean[]) get(screen(), "itemLearned"))[0] = true;
		((int[]) get(screen(), "itemLevels"))[0] = 3;
		((int[]) get(screen(), "shopCounts"))[2] = 4;
		set(MAIN, "slotTypes", new int[]{3, 1, -1, -1, -1});
		set(MAIN, "slotIndices", new int[]{2, 0, -1, -1, -1});
		set("app.game.EnemyStats", "health", 123);
		systemMenu(0);
		assertEquals(10, state());
		press(FIRE);
		assertEquals(get("game.Save", "texts", 52), dialog());
		assertTrue(saved(0));
		assertEquals(20, call("app.game.GameCanvas", "readBits", 2097, 0));
		// change the game, then load the slot from the game menu
		set(MAIN, "coins", 1);
		set("app.game.EnemyStats", "health", 5);
		((boolean[]) get(screen(), "mapUnlocked"))[1] = false;
		pause(1500);
		// back from the slots to the game menu's system tab, then its load row
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertEquals(6, state());
		assertEquals(400, getInt(MAIN, "coins"));
		assertEquals(123, getInt("app.game.EnemyStats", "health"));
		assertTrue(((boolean[]) get(screen(), "mapUnlocked"))[1]);
		assertEquals(3, ((int[]) get(screen(), "itemLevels"))[0]);
		assertEquals(4, ((int[]) get(screen(), "shopCounts"))[2]);
		assertEquals(1, ((int[]) get(MAIN, "slotTypes"))[1]);
		assertEquals(3, getInt("app.game.GameConfig", "currentStage"));
		// a restart finds the slot in the record store and the main menu loads it
		startToMenu("file");
		press(DOWN);
		press(FIRE);
		assertEquals(10, state());
		assertTrue(saved(0));
		press(FIRE);
		press(FIRE);
		assertEquals(6, state());
		assertEquals(400, getInt(MAIN, "coins"));
		assertTrue(((boolean[]) get(screen(), "itemLearned"))[0]);
		assertEquals(2, ((int[]) get(MAIN, "slotIndices"))[0]);
		assertTrue("no save unlocks the trial", (Boolean) call("game.Save", "isLocked"));
		// delete it from the main menu after a yes
		press(RIGHT_SOFT);
		press(LEFT);
		press(DOWN, 4);
		press(FIRE);
		press(FIRE);
		waitState(2, 3000);
		pause(1200);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertTrue((Boolean) get(screen(), "menuOpen"));
		press(FIRE);
		assertFalse(saved(0));
		press(FIRE);
		assertEquals(get("game.Save", "texts", 27), dialog());
	}

	@Test
	public void savingIsRefusedOutsideTheCampAndTheCityAndEmptySlotsDoNotLoad() {
		startToMenu();
		newGameToCamp();
		runSpot(7);
		press(DOWN);
		press(FIRE);
		assertEquals(4, getInt("app.game.GameConfig", "currentStage"));
		systemMenu(0);
		press(FIRE);
		assertEquals(get("game.Save", "texts", 51), dialog());
		assertFalse(saved(0));
		pause(1500);
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals(get("game.Save", "texts", 27), dialog());
		assertEquals(10, state());
	}
}
