package game.engine.system;

import app.game.LoadScreen;

/**
 * The loader thread's body: one progress step of the loading screen.
 */
public final class LoaderTask implements Runnable {

	public void run() {
		LoadScreen.loadInBackground();
		LoadScreen.stopLoad();
	}
}
