/*
 * Starts the game to the main menu before each test and halts it after. Each test presses keys and
 * reads fields of the menu, canvas and config classes. It checks the cursor, the settings, help,
 * about and exit screens, the more-games row, pausing while hidden, and the menu music. choose
 * counts rows from the cursor's current place. It reaches a given row from the top only because
 * each test begins on row 0.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu and the screens it opens, played with keys from a fresh start. */
public class MenuTest {

	@Before
	public void startGame() {
		startToMenu();
	}

	@After
	public void stopGame() {
		stop();
	}

	private int cursor() {
		return getInt(screen(), "menuCursor");
	}

	/** Moves the cursor down to a row and chooses it with fire. */
	private void choose(int row) {
		press(DOWN, row);
		press(FIRE);
	}

	@Test
	public void cursorWrapsAndEachKeyChooses() {
		press(UP);
		// Up from row 0 wraps to row 6, and down wraps back to 0.
		assertEquals(6, cursor());
		press(DOWN);
		assertEquals(0, cursor());
		press('8');
		press('8');
		// Keys 8 and 2 move the cursor like down and up.
		assertEquals(2, cursor());
		press('2');
		assertEquals(1, cursor());
		// Key 5 chooses the row under the cursor, row 1 here, which gives state 10.
		press('5');
		assertEquals(10, state());
		press(RIGHT_SOFT);
		assertEquals(2, state());
	}

	@Test
	public void settingsCycleTheVolumeAndMusic() {
		choose(3);
		assertEquals(8, state());
		// Volume steps by 25 on right or 6, starting from 50: 75, then 100, then 0.
		press(RIGHT);
		assertEquals(75, getInt("app.game.GameCanvas", "volume"));
		press('6');
		assertEquals(100, getInt("app.game.GameCanvas", "volume"));
		press(RIGHT);
		assertEquals(0, getInt("app.game.GameCanvas", "volume"));
		// At volume 0 music is off and no sound is current. Left from 0 returns to 100 and turns
		// music back on, and key 4 steps down to 75.
		assertFalse((Boolean) get("app.game.GameConfig", "musicEnabled"));
		assertNull(get("app.game.GameCanvas", "currentSound"));
		press(LEFT);
		assertEquals(100, getInt("app.game.GameCanvas", "volume"));
		assertTrue((Boolean) get("app.game.GameConfig", "musicEnabled"));
		press('4');
		assertEquals(75, getInt("app.game.GameCanvas", "volume"));
		press(LEFT_SOFT);
		assertEquals(2, state());
	}

	@Test
	public void helpScrollsAndReturns() {
		choose(4);
		assertEquals(3, state());
		Object help = get(screen(), "helpText");
		// There are more than 9 lines, so three downs must scroll the text, and up scrolls back.
		assertTrue(getInt(help, "lineCount") > 9);
		press(DOWN, 3);
		int top = getInt(help, "scrollTop");
		assertTrue(top > 0);
		press(UP);
		assertTrue(getInt(help, "scrollTop") < top);
		press(RIGHT_SOFT);
		assertEquals(2, state());
	}

	@Test
	public void aboutShowsItsEntry() {
		choose(5);
		assertEquals(9, state());
		assertEquals("\u4eba\u9c7c\u4f20\u8bf4", call(get(screen(), "helpText"), "getLine", 0));
		press(RIGHT_SOFT);
		assertEquals(2, state());
	}

	@Test
	public void exitGoesBackOrThroughTheLastLogo() {
		choose(6);
		// Exit opens state 124, and the right softkey backs out to the menu.
		assertEquals(124, state());
		press(RIGHT_SOFT);
		assertEquals(2, state());
		pause(1200);
		choose(6);
		press(FIRE);
		// After a wait, fire confirms the exit. State 123 shows lastLogo, and 3 s later the canvas
		// is stopped and the emulator's current MIDlet is no longer game.STA.
		assertEquals(123, state());
		assertNotNull(get(game(), "lastLogo"));
		pause(3000);
		assertTrue((Boolean) get("app.game.GameCanvas", "stopped"));
		assertNotEquals("game.STA", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
	}

	@Test
	public void moreGamesReturnsToTheMenuWithFocus() {
		set(game(), "hotLogo", null);
		choose(2);
		assertEquals(125, getInt("game.Game", "subState"));
		assertEquals(2, state());
		assertTrue((Boolean) get("app.game.GameCanvas", "focused"));
		assertNotNull(get(game(), "hotLogo"));
	}

	@Test
	public void hiddenCanvasPausesUntilTheLeftSoftkey() {
		Object canvas = get(get("game.STA", "app"), "canvas");
		// hideNotify pauses the canvas. Down is then ignored, the left softkey resumes the game,
		// and down moves the cursor again.
		call(canvas, "hideNotify");
		press(DOWN);
		assertTrue((Boolean) get("app.game.GameCanvas", "paused"));
		assertEquals(0, cursor());
		press(LEFT_SOFT);
		assertFalse((Boolean) get("app.game.GameCanvas", "paused"));
		press(DOWN);
		assertEquals(1, cursor());
	}

	@Test
	public void menuMusicPlaysAtTheSetVolumeOrTheGameGoesOnSilent() throws Exception {
		Object clip = ((Object[]) get("game.MainScreen", "soundClips"))[0];
		if (clip == null) {
			// no audio device: the clips stay empty and the menu still answers
			assertEquals(0, AudioSystem.getSourceLineInfo(new Line.Info(Clip.class)).length);
			press(DOWN);
			assertEquals(1, getInt(screen(), "menuCursor"));
			return;
		}
		// When a clip exists, it is the current sound and its player is started. If the player has
		// a volume control, its level is 50.
		assertSame(clip, get("app.game.GameCanvas", "currentSound"));
		Player player = (Player) get(clip, "player");
		assertEquals(Player.STARTED, player.getState());
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		if (volume != null) {
			assertEquals(50, volume.getLevel());
		}
	}
}
