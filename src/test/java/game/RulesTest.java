/*
 * Starts one game to the menu for the whole class and halts it after. The tests call the game's
 * static helpers by name and check their results. They cover the save buffer's byte packing, index
 * wrapping, rectangle overlap, random ranges, splitting and wrapping text, paging a panel, level
 * stats, stage tiers, tile categories and level curves. Some tests write static fields such as
 * currentStage, bonus or saveData, and the tests that run after them see those values.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu and the save slots rest on, called inside the running game. */
public class RulesTest {

	private static final String CANVAS = "app.game.GameCanvas";

	@BeforeClass
	public static void startGame() {
		startToMenu();
	}

	@AfterClass
	public static void stopGame() {
		stop();
	}

	/**
	 * Packs an offset and a byte count as offset * 16 + bytes. For example, spec(100, 3) is 1600 |
	 * 3 = 1603.
	 */
	private static int spec(int offset, int bytes) {
		return offset << 4 | bytes;
	}

	/**
	 * Builds a TextPanel with its no-argument constructor and gives it the text. Class.newInstance
	 * can throw checked exceptions, so the method declares Exception.
	 */
	private static Object panel(String text) throws Exception {
		Object panel = type("app.game.TextPanel").newInstance();
		call(panel, "setText", text);
		return panel;
	}

	@Test
	public void saveBufferIsLittleEndianByOffsetAndEndsAt1085() {
		// After a 3-byte write of 0x030201 at 100 with argument 2, the low byte 1 reads back at
		// 106 and the high byte 3 at 108. The 3-byte read returns the whole value, so the low byte
		// is stored first.
		call(CANVAS, "writeBits", 0x030201, spec(100, 3), 2);
		assertEquals(1, call(CANVAS, "readBits", spec(106, 1), 0));
		assertEquals(3, call(CANVAS, "readBits", spec(108, 1), 0));
		assertEquals(0x030201, call(CANVAS, "readBits", spec(100, 3), 2));
		// Of a 2-byte write at 1084, only 0xbb is kept, and offset 1085 reads as 0. Writing -1
		// there throws nothing, and saveData stays 1085 bytes long.
		call(CANVAS, "writeBits", 0xaabb, spec(1084, 2), 0);
		assertEquals(0xbb, call(CANVAS, "readBits", spec(1084, 2), 0));
		assertEquals(0, call(CANVAS, "readBits", spec(1085, 1), 0));
		call(CANVAS, "writeBits", -1, spec(1085, 1), 0);
		assertEquals(1085, ((byte[]) get(CANVAS, "saveData")).length);
	}

	@Test
	public void indicesWrapAtBothEnds() {
		// In a range of 4, nextIndex(3, 4, false) wraps to 0 and prevIndex(0, 4, true) wraps to 3,
		// while nextIndex(1, 4, true) gives 2.
		assertEquals(0, call(CANVAS, "nextIndex", 3, 4, false));
		assertEquals(2, call(CANVAS, "nextIndex", 1, 4, true));
		assertEquals(3, call(CANVAS, "prevIndex", 0, 4, true));
	}

	@Test
	public void touchingRectanglesOverlap() {
		// Arguments are x, y, width and height for each box. A box at x 10 that touches the right
		// edge of a 10-wide box counts as overlapping. A box one step further away, at x 11 or y
		// 11, does not.
		assertTrue((Boolean) call(CANVAS, "rectsOverlap", 0, 0, 10, 10, 10, 0, 5, 5));
		assertFalse((Boolean) call(CANVAS, "rectsOverlap", 0, 0, 10, 10, 11, 0, 5, 5));
		assertFalse((Boolean) call(CANVAS, "rectsOverlap", 0, 0, 10, 10, 0, 11, 5, 5));
	}

	@Test
	public void randomRangeIncludesBothEnds() {
		boolean low = false, high = false;
		// Every one of 500 draws must fall in 3..5, and both ends must appear. The chance that an
		// end never comes up is about 2 * (2/3)^500, which is far too small to matter.
		for (int i = 0; i < 500; i++) {
			int v = (Integer) call(CANVAS, "randomInRange", 3, 5);
			assertTrue(v >= 3 && v <= 5);
			low |= v == 3;
			high |= v == 5;
		}
		assertTrue(low && high);
	}

	@Test
	public void splitDropsEmptyPieces() {
		// Empty pieces between and after separators are dropped. A two-character separator splits
		// only where both characters occur, so the single bars inside x|y stay.
		assertArrayEquals(new String[]{"a", "b"}, (String[]) call("app.game.TextPanel", "split", "a,,b,", ","));
		assertArrayEquals(new String[]{"3", "x|y"}, (String[]) call("app.game.TextPanel", "split", "3||x|y", "||"));
	}

	@Test
	public void wrappingBreaksAtTheSeparatorAndTheWidth() throws Exception {
		// "ab|cd" breaks at the bar into 2 lines, the second of which is "cd".
		Object panel = panel("ab|cd");
		call(panel, "wrapLines", 146, 100, '|');
		assertEquals(2, get(panel, "lineCount"));
		assertEquals("cd", call(panel, "getLine", 1));
		// Forty copies of one character must wrap into several lines at width 60. Each line must
		// be no wider than 60, measured by Phone.width's sum of character widths.
		StringBuilder wide = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			wide.append('\u6d77');
		}
		panel = panel(wide.toString());
		call(panel, "wrapLines", 60, 100, '|');
		int lines = (Integer) get(panel, "lineCount");
		assertTrue(lines > 1);
		for (int i = 0; i < lines; i++) {
			assertTrue(width((String) call(panel, "getLine", i)) <= 60);
		}
	}

	@Test
	public void fireTurnsPagesAndOnlyTheTypedLastPageEnds() throws Exception {
		// Five one-character lines are shown with a scroll step of 2. The left softkey keeps the
		// top at 0 with the mark at 2, fire turns to top 2, and key 53 ('5') turns to top 4. Key
		// 50 ('2') and these keys all return false, until fire on the fully typed last page
		// returns true.
		Object panel = panel("1|2|3|4|5");
		call(panel, "wrapLines", 136, 32, '|');
		call(panel, "setScrollStep", 2);
		assertFalse((Boolean) call(panel, "handleKey", -6));
		assertEquals(0, get(panel, "scrollTop"));
		assertEquals(2, get(panel, "scrollMark"));
		assertFalse((Boolean) call(panel, "handleKey", -5));
		assertEquals(2, get(panel, "scrollTop"));
		assertFalse((Boolean) call(panel, "handleKey", 53));
		assertEquals(4, get(panel, "scrollTop"));
		assertFalse((Boolean) call(panel, "handleKey", 50));
		assertTrue((Boolean) call(panel, "handleKey", -5));
	}

	@Test
	public void levelStatsByModeWithHpPastTheCap() {
		String stats = "app.game.EnemyStats";
		// Level 20 in mode 1 gives health 410 and energy 305, with equal maxima. Mode -1 sets the
		// maxima to half of these, truncated: 205 and 152.
		call(stats, "applyLevelStats", 20, 1);
		assertEquals(410, getInt(stats, "health"));
		assertEquals(305, getInt(stats, "energy"));
		assertEquals(410, getInt(stats, "maxHealth"));
		assertEquals(305, getInt(stats, "maxEnergy"));
		call(stats, "applyLevelStats", 20, -1);
		assertEquals(205, getInt(stats, "maxHealth"));
		assertEquals(152, getInt(stats, "maxEnergy"));
		// Level 150 in mode 0 sets health 3010 and energy 1490 above the unchanged maximum of 205.
		// Power becomes 18 + 99 * 7 = 711, and experience becomes 0.
		call(stats, "applyLevelStats", 150, 0);
		assertEquals(3010, getInt(stats, "health"));
		assertEquals(1490, getInt(stats, "energy"));
		assertEquals(205, getInt(stats, "maxHealth"));
		assertEquals(18 + 99 * 7, getInt(stats, "power"));
		assertEquals(0, getInt(stats, "experience"));
	}

	@Test
	public void stageTiersAndTierBonus() {
		String table = "app.game.StageTable";
		// Each pair is a stage and its expected getStageLevel. Stage 0x53 (83) still gives 22,
		// while 0x54 (84) and -1 give -1.
		int[][] tiers = {{0, 1}, {3, 3}, {11, 6}, {20, 9}, {0x53, 22}, {0x54, -1}, {-1, -1}};
		for (int[] t : tiers) {
			set("app.game.GameConfig", "currentStage", t[0]);
			assertEquals("stage " + t[0], t[1], call(table, "getStageLevel"));
		}
		set("app.game.GameConfig", "currentStage", 4);
		set("game.engine.model.actor.ActorStats", "bonus", 50);
		assertArrayEquals(new int[]{0, 250}, (int[]) call(table, "getStageBonusStats"));
		set("game.engine.model.actor.ActorStats", "bonus", -5);
		assertArrayEquals(new int[]{0, 200}, (int[]) call(table, "getStageBonusStats"));
		set("app.game.GameConfig", "currentStage", 3);
		assertNull(call(table, "getStageBonusStats"));
	}

	@Test
	public void tileCategoriesOverrideTheRangeDefault() {
		// Each pair is a tile id and its expected category. Neighbouring ids can differ, for
		// example 67 gives 1 and 68 gives 0, and -5 gives 1.
		int[][] tiles = {{11, 0}, {62, 0}, {54, 4}, {67, 1}, {68, 0}, {-5, 1}, {0x65, 2}, {0x6e, 8}, {0x70, 6}};
		for (int[] t : tiles) {
			assertEquals("tile " + t[0], t[1], call("app.game.GameConfig", "getTileCategory", t[0]));
		}
	}

	@Test
	public void levelCurvesTruncate() {
		// hpCurve is 78 at level 1 and only 83 at level 20. mpCurve and expCurve give 15 and 10 at
		// level 1.
		assertEquals(78, call("app.game.LevelCurves", "hpCurve", 1));
		assertEquals(15, call("app.game.LevelCurves", "mpCurve", 1));
		assertEquals(10, call("app.game.LevelCurves", "expCurve", 1));
		assertEquals(83, call("app.game.LevelCurves", "hpCurve", 20));
	}
}
