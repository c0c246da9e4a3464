package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.TextPanel;
import engine.core.res.ImageSet;
import engine.core.script.Setup;
import st.data.Progress;

/**
 * A level on screen: its spots (raw entry 10, rows of level, name and event) in a column, one
 * of them focused. Left and right move the focus, fire runs the focused spot's event.
 */
public final class LevelView {

	/** The backdrop pack, open only while the backdrop loads. */
	public ImageSet bgImages;

	/** The focused spot among the level's spots. */
	public Cursor focusCursor;

	/** The spot whose event ran last, and how many events ran in this level. */
	public Cursor eventCursor;

	/** The focused spot, -1 for none. */
	public int focus = -1;

	private final Game game;

	private String[] names = new String[0];

	private int[] events = new int[0];

	private int tick;

	LevelView(Game game) {
		this.game = game;
	}

	/** Reads the spots of a level. */
	void load(int level) {
		Vector rows = new Vector();
		ImageSet raw = new ImageSet("raw", 1, 1);
		String[] lines = Setup.read(raw, 10);
		raw.dispose();
		for (int i = 0; i < lines.length; i++) {
			String[] row = TextPanel.split(lines[i], "|");
			if (Integer.parseInt(row[0]) == level) {
				rows.addElement(row);
			}
		}
		names = new String[rows.size()];
		events = new int[rows.size()];
		for (int i = 0; i < names.length; i++) {
			String[] row = (String[]) rows.elementAt(i);
			names[i] = row[1];
			events[i] = Integer.parseInt(row[2]);
		}
		reset();
		eventCursor = null;
	}

	public void reset() {
		focus = names.length > 0 ? 0 : -1;
		focusCursor = new Cursor(focus, names.length);
		tick = 0;
	}

	public void setMode(int mode) {
		Progress.mode = mode;
	}

	public void update() {
		tick++;
	}

	void handleKey(int key) {
		if (focus < 0 || names.length == 0) {
			return;
		}
		switch (key) {
			case -3 :
				focus = GameCanvas.prevIndex(focus, names.length, true);
				break;
			case -4 :
				focus = GameCanvas.nextIndex(focus, names.length, true);
				break;
			case -5 :
				eventCursor = new Cursor(focus, eventCursor == null ? 1 : eventCursor.count + 1);
				game.runEvent(events[focus], true);
				break;
			default :
				break;
		}
		focusCursor.index = focus;
	}

	public void paint(Graphics g) {
		g.setColor(0x0b3d6b);
		g.fillRect(0, 0, 176, 208);
		g.setFont(GameCanvas.font);
		int rowHeight = GameCanvas.fontHeight + 8;
		int top = 104 - names.length * rowHeight / 2;
		for (int i = 0; i < names.length; i++) {
			int y = top + i * rowHeight;
			g.setColor(i == focus ? 0xfff035 : 0x1d6ea8);
			g.fillRect(38, y, 100, rowHeight - 4);
			g.setColor(i == focus ? 0 : 0xffffff);
			g.drawString(names[i], 88, y + 2, Graphics.TOP | Graphics.HCENTER);
			if (i == focus && tick % 6 < 3) {
				g.drawString(">", 34, y + 2, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}
}
