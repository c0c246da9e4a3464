package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The picture behind the menus and the cut scene, kept once loaded.
 */
public final class Backdrop {

	public static Image image;

	public static int width;

	public static int height;

	/** The cut-scene screen now shown. */
	public static int screen;

	/** Set while an event runs in a level; the quick slots are hidden then. */
	public static boolean busy;

	/** Draws the w by h region at (sx, sy) of img at (x, y), mirrored when mirror is set. */
	public static void draw(Graphics g, Image img, boolean mirror, int sx, int sy, int w, int h, int x, int y,
			int anchor) {
		g.drawRegion(img, sx, sy, w, h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
	}
}
