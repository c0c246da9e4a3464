package engine.core.script;

import app.game.TextPanel;
import engine.core.res.ImageSet;
import game.Save;

/**
 * Loads the game texts (raw entry 0) and the tutorial hints (raw entry 3).
 */
public final class Setup {

	public static void init() {
		ImageSet raw = new ImageSet("raw", 1, 1);
		Save.texts = read(raw, 0);
		Save.hints = read(raw, 3);
		raw.dispose();
	}

	/** The lines of data entry `entry` of the raw pack; none if it cannot be read. */
	public static String[] read(ImageSet raw, int entry) {
		TextPanel panel = new TextPanel();
		try {
			panel.load(raw.openStream(entry));
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0];
		}
		String[] lines = new String[panel.lineCount];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = panel.getLine(i);
		}
		return lines;
	}
}
