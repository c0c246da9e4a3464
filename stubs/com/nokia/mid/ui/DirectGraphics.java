/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * image drawing with flip and rotate manipulations.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	/**
	 * manipulation is 90, 180 or 270 (counter-clockwise turns) plus 8192 to flip horizontally
	 * and 16384 to flip vertically.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
