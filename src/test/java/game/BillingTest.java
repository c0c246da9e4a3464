/*
 * Drives the game through Phone's helpers to state 6 with skill 2 in quick slot 0, then checks the
 * fee page states 120 to 122 while locked, the paid skill's energy cost, and Game.paginate's
 * pages.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The locked skill, the fee page, sending, the refusal, and the paid case set up by the test. */
public class BillingTest {

	private static final String STATS = "app.game.EnemyStats";

	@Before
	public void toTheLockedSkill() {
		startToMenu();
		newGameToCamp();
		runSpot(7);
		press(DOWN);
		press(FIRE);
		((boolean[]) get(screen(), "itemLearned"))[2] = true;
		set("game.MainScreen", "slotTypes", new int[]{1, -1, -1, -1, -1});
		set("game.MainScreen", "slotIndices", new int[]{2, -1, -1, -1, -1});
	}

	@After
	public void stopGame() {
		stop();
	}

	@Test
	public void lockedSkillOpensTheFeePageAndSendingIsRefused() {
		// Digit 1 reaches Hotbar.use for slot 0; while locked the skill is not allowed, so it
		// opens the fee page, state 120.
		press('1');
		assertEquals(120, state());
		String[][] pages = (String[][]) get(game(), "pageLines");
		assertTrue(pages.length >= 1 && pages[0].length <= 6);
		assertTrue(pages[0][0].length() > 0);
		// The right softkey, code -7 in paintBillingInfo, leaves the fee page for state 6.
		press(RIGHT_SOFT);
		assertEquals(6, state());
		press('1');
		press(FIRE);
		assertEquals(121, state());
		// paintBillingSend reads the service's answer after more than 15 frames and then moves to
		// the notice, state 122.
		waitState(122, 5000);
		String notice = (String) get(game(), "noticeText");
		assertEquals(notice.substring(0, 2), ((String[][]) get(game(), "pageLines"))[0][0].substring(0, 2));
		press(FIRE);
		assertEquals(6, state());
		assertTrue((Boolean) call("game.Save", "isLocked"));
		// The refused purchase leaves Save.paid clear, so no energy is charged and the skill opens
		// the fee page again.
		assertEquals(305, getInt(STATS, "energy"));
		press('1');
		assertEquals(120, state());
	}

	@Test
	public void aPaidGameUsesTheSkill() {
		// only a test may mark the purchase as made
		set("game.Save", "paid", true);
		press('1');
		assertEquals(6, state());
		// Once paid, the skill fires and its cost, 40 here, comes off the 305 energy.
		assertEquals(305 - 40, getInt(STATS, "energy"));
		assertEquals(0, getInt("st.data.Progress", "activeItem"));
	}

	@Test
	public void paginateBreaksTextIntoPagesOfLines() {
		// wider than six lines, whatever width the installed fonts give the character
		StringBuilder text = new StringBuilder();
		while (width(text.toString()) <= 6 * 166) {
			text.append('\u6d77');
		}
		String[][] pages = (String[][]) call("game.Game", "paginate", text.toString(), 166, 6);
		int lines = 0;
		for (String[] page : pages) {
			assertTrue(page.length <= 6);
			for (String line : page) {
				assertTrue(width(line) <= 166);
				lines++;
			}
		}
		assertTrue(pages.length > 1);
		assertEquals(6, pages[0].length);
		// A single short line still makes one page: (1 + 6 - 1) / 6 is 1.
		assertEquals(1, ((String[][]) call("game.Game", "paginate", "ab", 166, 6)).length);
	}
}
