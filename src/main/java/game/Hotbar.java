package game;

import app.game.EnemyStats;
import app.game.GameConfig;

/**
 * The five quick slots of the HUD, used with the digit keys 1 to 5.
 */
public final class Hotbar {

	private final Game game;

	Hotbar(Game game) {
		this.game = game;
	}

	public void clearSlot(int slot) {
		MainScreen.slotTypes[slot] = -1;
		MainScreen.slotIndices[slot] = -1;
	}

	/**
	 * A skill (kind 1) fires when useEffect allows it and costs its energy; the locked skill opens
	 * the fee page. Potions (kind 3) and bonus items (kind 2, items 4 to 6) act and are used up.
	 */
	void use(int slot) {
		int kind = MainScreen.slotTypes[slot];
		int index = MainScreen.slotIndices[slot];
		if (kind == -1) {
			return;
		}
		MainScreen.selectedSlot = slot;
		int icon = game.screen.getIconIndex(kind, index);
		if (kind == 1) {
			if (MainScreen.useEffect(icon)) {
				EnemyStats.energy = MainScreen.subtractClamped(EnemyStats.energy,
						GameConfig.spellCostTable[index]);
				MainScreen.useSlot(slot, true);
			} else if (icon == 9 && Save.isLocked()) {
				Game.setState(120);
			}
			return;
		}
		if ((kind == 3 || kind == 2 && index >= 4 && index <= 6) && game.screen.getItemCount(kind, index) > 0) {
			MainScreen.useEffect(icon);
			game.screen.consumeItem(kind, index);
		}
	}
}
