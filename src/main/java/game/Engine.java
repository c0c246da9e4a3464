package game;

import app.game.EnemyStats;
import app.game.GameCanvas;
import app.game.LoadScreen;
import engine.core.script.Setup;

/**
 * Start-up before the loading bar, and the screen shown while the game is paused.
 */
public final class Engine {

	/** The start-up step; below 0 once start-up has handed over to the loading bar. */
	public static int loadStep = 0;

	public static void load() {
		switch (loadStep) {
			case 0 :
				Setup.init();
				break;
			case 1 :
				GameCanvas.loadRecords();
				// the player's stats at level 20, which a loaded slot then overwrites
				new EnemyStats();
				break;
			case 2 :
				Game.scene.createScreens();
				break;
			default :
				loadStep = -1;
				LoadScreen.beginLoad();
				return;
		}
		LoadScreen.drawLoadText();
		loadStep++;
	}

	public static void pause() {
		GameCanvas.fillScreen(0);
		if (Save.texts == null) {
			return;
		}
		GameCanvas.graphics.setColor(0xffffff);
		GameCanvas.graphics.drawString(Save.texts[14], 88, 90, 17);
		GameCanvas.drawMessage(Save.texts[15], 0xffffff);
	}
}
