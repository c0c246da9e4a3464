package engine.core.script;

import app.game.GameConfig;
import app.game.TextPanel;
import engine.core.res.ImageSet;
import game.Game;
import game.MainScreen;
import game.Save;

/**
 * The event runner. Each line of the script entry is one event: commands split by '|', each a
 * letter and its numbers split by ','. A command that waits sets Game.phase and returns; the
 * state or overlay that waits calls Game.advance when it is done.
 */
public final class Transition {

	/** Clear only while a toast or a choice is what the event waits for, so closing it advances. */
	public boolean busy;

	private final Game game;

	private final ImageSet raw;

	private String[] events;

	private String[] commands = new String[0];

	private int next;

	public Transition(Game game, ImageSet raw) {
		this.game = game;
		this.raw = raw;
	}

	/** Reads the event scripts from data entry `entry`. */
	public void start(int entry) {
		events = Setup.read(raw, entry);
		raw.closeFile();
	}

	public void run(int event) {
		commands = TextPanel.split(events[event], "|");
		next = 0;
	}

	/** Runs commands until one waits; returns false once the event has no commands left. */
	public boolean step() {
		while (next < commands.length) {
			String command = commands[next++];
			char op = command.charAt(0);
			String[] args = TextPanel.split(command.substring(1), ",");
			int n = args.length > 0 ? Integer.parseInt(args[0]) : 0;
			busy = op != 'T' && op != 'C';
			game.phase = 0;
			switch (op) {
				case 'D' :
					game.screen.loadStory(n, 1);
					game.phase = 1;
					return true;
				case 'F' :
					game.phase = 2;
					return true;
				case 'W' :
					game.fadeFrame = 0;
					game.fadeLimit = n;
					game.phase = 3;
					return true;
				case 'C' :
					Save.choiceType = n;
					game.screen.setChoices(new String[]{Save.texts[Integer.parseInt(args[1])],
							Save.texts[Integer.parseInt(args[2])]}, 0);
					game.phase = 4;
					return true;
				case 'P' :
					game.screen.loadStory(n, 0);
					game.phase = 5;
					return true;
				case 'T' :
					game.screen.showToast(Save.texts[n], 30);
					return true;
				case 'Q' :
					// waits for the state on screen to call advance
					return true;
				case 'S' :
					Game.setState(n);
					break;
				case 'O' :
					// the shop, with four rows (0) or six (1)
					game.screen.shopKind = n;
					game.screen.listScroll = 0;
					game.screen.subCursor = 0;
					Game.setState(11);
					break;
				case 'V' :
					game.screen.setScreen(n);
					break;
				case 'U' :
					Save.step = n;
					Save.stepState = args.length > 1 ? Integer.parseInt(args[1]) : 0;
					break;
				case 'M' :
					game.screen.mapUnlocked[n] = true;
					break;
				case 'L' :
					GameConfig.currentStage = n;
					game.input.setMode(5);
					Game.setState(6);
					game.startLevel();
					break;
				case 'G' :
					// coins, or stock of a kind-2 item
					if (args.length > 1) {
						game.screen.shopStock[Integer.parseInt(args[1])] += n;
					} else {
						MainScreen.coins += n;
					}
					break;
				case 'E' :
					Game.setState(Game.ENDING);
					break;
				default :
					break;
			}
		}
		return false;
	}
}
