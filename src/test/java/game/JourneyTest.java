/*
 * Plays a new game from the menu through to the ending and back to the menu, using only keys.
 * Along the way it checks the map select's cursor, the stage numbers and Save.step. A second test
 * checks the dialog that the right softkey opens in state 14. Each test starts its own game, and
 * the After method halts it.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The map select, the elder's step 111 into the city, and the ending back to the menu. */
public class JourneyTest {

	@After
	public void stopGame() {
		stop();
	}

	private boolean[] unlocked() {
		return (boolean[]) get(screen(), "mapUnlocked");
	}

	@Test
	public void mapSelectTheCityAndTheEnding() {
		startToMenu();
		newGameToCamp();
		runSpot(7);
		assertEquals(14, state());
		press(DOWN);
		assertEquals(1, getInt(screen(), "mapSelect"));
		press(DOWN);
		assertEquals("locked maps are passed over", 0, getInt(screen(), "mapSelect"));
		press(UP);
		press(FIRE);
		assertEquals(4, getInt("app.game.GameConfig", "currentStage"));
		// the elder sets step 111 and opens the city's map
		runSpot(0);
		// Fire is pressed until the elder's event ends, however many pages it has.
		while ((Boolean) get(game(), "transitioning")) {
			press(FIRE);
		}
		assertEquals(111, getInt("game.Save", "step"));
		assertTrue(unlocked()[3]);
		runSpot(2);
		press(DOWN);
		assertEquals(3, getInt(screen(), "mapSelect"));
		press(FIRE);
		// Choosing map 3 sets stage 11 and starts an event in state 6. Key 0 then gives phase 5
		// with loadIndex 7.
		assertTrue("event 33 runs", (Boolean) get(game(), "transitioning"));
		assertEquals(6, state());
		assertEquals(11, getInt("app.game.GameConfig", "currentStage"));
		press('0');
		assertEquals(5, phase());
		assertEquals(7, getInt(screen(), "loadIndex"));
		// Fire is pressed until the game is back in state 6 with no transition running.
		while (state() != 6 || (Boolean) get(game(), "transitioning")) {
			press(FIRE);
		}
		assertEquals(11, getInt("app.game.GameConfig", "currentStage"));
		assertEquals(35, getInt("game.Save", "step"));
		runSpot(2);
		assertEquals(6, ((int[]) get(screen(), "rowKinds")).length);
		press(RIGHT_SOFT);
		runSpot(0);
		// Key 0 is pressed until state 6 is left. The ending is state 22, fire leads to state 1,
		// and the game then passes through state 0 to reach the menu in state 2.
		while (state() == 6) {
			press('0');
		}
		assertEquals(22, state());
		press(FIRE);
		assertEquals(1, state());
		waitState(0, 10000);
		waitState(2, 10000);
	}

	@Test
	public void rightSoftkeyInTheMapSelectAsksToReturnToTheMenu() {
		startToMenu();
		newGameToCamp();
		runSpot(7);
		press(RIGHT_SOFT);
		assertTrue((Boolean) get(screen(), "menuOpen"));
		// no: the left softkey closes the dialog and the map select stays
		press(RIGHT);
		press(LEFT_SOFT);
		assertFalse((Boolean) get(screen(), "menuOpen"));
		assertEquals(14, state());
		// Right softkey then left softkey confirms the dialog this time, which leads to state 2.
		press(RIGHT_SOFT);
		press(LEFT_SOFT);
		assertEquals(2, state());
	}
}
