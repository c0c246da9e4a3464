/*
 * Starts the emulated game, waits for two screen states in turn, then checks the tables, settings
 * and sound clips read during start-up. A class-level teardown stops the phone once after all
 * tests.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

public class StartTest {

	@AfterClass
	public static void stop() {
		Phone.stop();
	}

	@Test
	public void loadingBarFillsThenTheMenuShows() {
		Phone.start();
		// Waits up to 10 s for state 5, then up to 30 s for state 2.
		Phone.waitState(5, 10000);
		Phone.waitState(2, 30000);
		Object screen = Phone.screen();
		// the five tables were read during the bar
		assertEquals(7, ((String[]) Phone.get(screen, "mapNames")).length);
		assertEquals(6, ((String[]) Phone.get(screen, "itemNames4")).length);
		assertEquals(4, Phone.getInt("game.Game", "subState"));
		assertTrue((Boolean) Phone.get("app.game.GameConfig", "musicEnabled"));
		assertEquals(50, Phone.getInt("app.game.GameCanvas", "volume"));
		assertNotNull(Phone.get("game.MainScreen", "soundClips"));
	}
}
