package engine.core.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.game.GameCanvas;

/**
 * Region and translucent drawing on GameCanvas.graphics, so only from within paint.
 */
public final class Draw {

	// The last translucent fill, kept while the same size, colour and alpha are asked for again.
	private static Image shade;

	private static int shadeW;

	private static int shadeH;

	private static int shadeArgb;

	/** Drops the kept translucent fill. */
	public static void reset() {
		shade = null;
	}

	/** Draws the w by h top-left corner of img as a pointer whose right middle is (x, y). */
	public static void drawMarker(Image img, int x, int y, int w, int h) {
		GameCanvas.graphics.drawRegion(img, 0, 0, w, h, Sprite.TRANS_NONE, x, y, Graphics.RIGHT | Graphics.VCENTER);
	}

	public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
		GameCanvas.graphics.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
	}

	/** transform is a Sprite transform; (x, y) is the top left corner. */
	public static void drawRegionMirror(Image img, int x, int y, int sx, int sy, int w, int h, int transform) {
		GameCanvas.graphics.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Fills the rectangle with color at alpha percent opacity. */
	public static void fillTranslucent(int x, int y, int w, int h, int color, int alpha) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int argb = (alpha > 100 ? 255 : alpha * 255 / 100) << 24 | color & 0xffffff;
		if (shade == null || shadeW != w || shadeH != h || shadeArgb != argb) {
			int[] pixels = new int[w * h];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = argb;
			}
			shade = Image.createRGBImage(pixels, w, h, true);
			shadeW = w;
			shadeH = h;
			shadeArgb = argb;
		}
		GameCanvas.graphics.drawImage(shade, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
