package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.game.GameCanvas;

/**
 * The MIDlet: shows the game canvas and runs its frame loop on a thread of its own.
 */
public final class STA extends MIDlet {

	public static STA app;

	private GameCanvas canvas;

	public STA() {
		app = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
			return;
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
		GameCanvas.stopSound();
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.halt();
	}
}
