/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * wraps a MIDP Graphics and draws the manipulations through MIDP 2.0 drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

	// Sprite transforms for a horizontal flip (column 1) or none (column 0) followed by 0, 90,
	// 180 or 270 degrees counter-clockwise.
	private static final int[][] TRANSFORMS = {
			{Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90},
			{Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90}};

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int turns = (manipulation & 0x1ff) / 90;
				boolean flipX = (manipulation & 8192) != 0;
				if ((manipulation & 16384) != 0) {
					// A vertical flip is a horizontal flip turned half way round.
					flipX = !flipX;
					turns += 2;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[flipX ? 1 : 0][turns & 3], x, y,
						anchor);
			}
		};
	}
}
