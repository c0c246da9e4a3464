/*
 * Starts a game and plays a new game's opening with keys. It checks that the new game resets
 * coins, health and slots, and that fire turns dialogue pages. It checks that event 0 shows
 * screens 0 to 5 and sets fx4 at some point. Finally it checks that the camp opens at stage 3 with
 * its first map unlocked, 3 of item 0 and 400 coins.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

/** A new game from the menu: the opening dialogue, event 0 and the first level. */
public class NewGameTest {

	@After
	public void stopGame() {
		stop();
	}

	@Test
	public void openingAndEventZeroLeadIntoTheCamp() {
		startToMenu();
		set("game.MainScreen", "coins", 77);
		press(FIRE);
		waitState(17, 3000);
		assertEquals(0, getInt("game.MainScreen", "coins"));
		assertEquals(410, getInt("app.game.EnemyStats", "health"));
		assertEquals(-1, ((int[]) get("game.MainScreen", "slotTypes"))[0]);
		// each entry is one page: fire completes its typing and turns to the next entry
		assertEquals(3, getInt(screen(), "textIndex"));
		Object text = get(screen(), "storyText");
		assertTrue(getInt(text, "scrollMark") < getInt(text, "lineCount"));
		press(FIRE);
		assertEquals(6, getInt(screen(), "textIndex"));
		press('0');
		waitState(18, 3000);
		Set<Integer> screens = new TreeSet<Integer>();
		boolean sparks = false;
		long end = System.currentTimeMillis() + 60000;
		// Samples screenId and fx4 on every pass for up to 60 s. Fire is pressed only in phase 1;
		// other phases are waited out 40 ms at a time.
		while (state() == 18 && System.currentTimeMillis() < end) {
			screens.add(getInt(screen(), "screenId"));
			sparks |= (Boolean) get(screen(), "fx4");
			if (phase() == 1) {
				press(FIRE);
			} else {
				pause(40);
			}
		}
		assertEquals("[0, 1, 2, 3, 4, 5]", screens.toString());
		assertTrue(sparks);
		assertEquals(15, state());
		// Fire is pressed through state 15 into state 20, where Save.step is 6.
		while (state() == 15) {
			press(FIRE);
		}
		assertEquals(20, state());
		assertEquals(6, getInt("game.Save", "step"));
		waitState(6, 5000);
		pause(300);
		assertEquals(3, getInt("app.game.GameConfig", "currentStage"));
		assertTrue(((boolean[]) get(screen(), "mapUnlocked"))[0]);
		assertFalse((Boolean) get(game(), "transitioning"));
		assertEquals(7, ((String[]) get(screen(), "mapNames")).length);
		assertEquals(3, ((int[]) get(screen(), "shopStock"))[0]);
		assertEquals(400, getInt("game.MainScreen", "coins"));
	}
}
